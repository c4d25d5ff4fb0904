/*
 * Defines two internal simulator lookups: one builds tracking input for a hiring-model list over a
 * time window and city, and the other returns a Vehicle map.
 */
package com.dortavik.prime.tracking.pilot.common.service.simulation;

import com.dortavik.prime.tracking.pilot.common.dto.trip.CustomVehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.enums.simulation.SimulationType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Vehicle;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public interface SimulatorInternalService {

  /**
   * The window runs from scheduledTime to endTime, and the report name and SimulationType are
   * passed in with the city id.
   */
  List<CustomVehicleNodeTrackingDto> getInputTrackingForHiringModelList(
      DateTime scheduledTime, DateTime endTime, Long cityId, String reportName,
      SimulationType simulationType);

  /**
   * Keys are vehicle number strings, so a Vehicle can be looked up by its number.
   */
  Map<String, Vehicle> getVehicleNumberVehicleMap();
}
