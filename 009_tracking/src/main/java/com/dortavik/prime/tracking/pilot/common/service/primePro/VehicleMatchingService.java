/*
 * Declares vehicle matching queries: picking matched vehicle numbers from a dto or from a list
 * within a scheduled time window, and checking one vehicle's unavailability.
 */
package com.dortavik.prime.tracking.pilot.common.service.primePro;

import com.dortavik.prime.tracking.pilot.common.dto.pilot.VehicleMatchingDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.VehicleUnavailableDto;

import java.util.List;

import org.joda.time.DateTime;

public interface VehicleMatchingService {

  List<String> getMatchedVehicles(VehicleMatchingDto vehicleMatchingDto);

  Boolean isVehicleUnavailable(VehicleUnavailableDto vehicleUnavailableDto);

  List<String> getMatchedVehicles(
      List<String> vehicleNumerList, DateTime scheduledStartTime, DateTime scheduledEndTime);
}
