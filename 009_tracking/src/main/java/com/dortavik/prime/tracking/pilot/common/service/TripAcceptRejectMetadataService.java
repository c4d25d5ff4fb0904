/*
 * Declares storing trip accept or reject metadata and looking it up by vehicle number, line-haul
 * trip id or PilotTripAction status. Lookups by vehicle number take one number or a list.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.dto.TripAcceptRejectMetadataDto;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotTripAction;
import com.dortavik.prime.tracking.pilot.common.model.mysql.TripAcceptRejectMetadata;

import java.util.List;

public interface TripAcceptRejectMetadataService {
  TripAcceptRejectMetadata getByVehicleNumberAndStatus(
      String vehicleNumber, PilotTripAction status);

  List<TripAcceptRejectMetadata> getByVehicleNumberInAndStatus(List<String> vehicleNumbers, PilotTripAction tripAction);

  TripAcceptRejectMetadata getLatestByLineHaulTripId(Long lineHaulTripId);

  TripAcceptRejectMetadata save(TripAcceptRejectMetadata tripAcceptRejectMetadata);

  TripAcceptRejectMetadata getLatestByVehicleNumber(String vehicleNumber);

  /**
   * Unlike the other reads in this interface, this returns DTOs rather than entities.
   */
  List<TripAcceptRejectMetadataDto> getByStatus(PilotTripAction status);
}
