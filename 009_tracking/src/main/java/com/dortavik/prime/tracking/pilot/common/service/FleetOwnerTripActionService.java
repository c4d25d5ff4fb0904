/*
 * Single operation that takes a fleet owner's accept-or-reject request for a trip and returns the
 * outcome as a response DTO.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.dto.FleetOwnerTripAcceptRejectRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.TripAcceptRejectResponseDto;

public interface FleetOwnerTripActionService {
  TripAcceptRejectResponseDto acceptRejectTrip(FleetOwnerTripAcceptRejectRequestDto request);
}
