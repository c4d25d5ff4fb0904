/*
 * Declares the calls the pilot side makes to the asset tracking service: handover verification,
 * handover item lookup, ticket metadata and servicing records, each keyed by a vehicle number.
 */
package com.dortavik.prime.tracking.pilot.common.service.asset;

import com.dortavik.prime.tracking.pilot.common.dto.handover.HandOverItemsData;
import com.dortavik.prime.tracking.pilot.common.dto.handover.VehicleAssetDto;
import com.dortavik.prime.tracking.pilot.common.dto.handover.VehicleAssetRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.VehicleServicingDto;
import com.dortavik.prime.tracking.pilot.common.enums.AlertType;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public interface PilotAssetTrackingApiService {
  VehicleAssetDto updateHandoverOnAssetErp(VehicleAssetRequestDto vehicleAssetRequestDto);


  HandOverItemsData getAllAssetMap(String vehicleNumber);

  Map<String, String> getMetaDataFromAssetErp(String vehicleNumber, AlertType alertType);

  /**
   * Both DateTime bounds are sent as text in the query of the remote time-range lookup.
   */
  List<VehicleServicingDto> getVehicleServicingDtoForVehicle(String vehicleNumber, DateTime startTime, DateTime endTime);
}
