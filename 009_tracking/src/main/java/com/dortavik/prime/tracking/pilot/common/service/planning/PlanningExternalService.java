/*
 * Declares the planning-facing operations on pilots and vehicles. It computes how long a vehicle's
 * mapped pilot and the vehicle itself stay unavailable after unloading, and checks which vehicles
 * are free for a placement window. It also records a trip offer and notifies the pilot, handles
 * the scheduled confirmation event that follows an offer, and looks up pilot details for a list of
 * vehicles.
 */
package com.dortavik.prime.tracking.pilot.common.service.planning;

import com.dortavik.prime.tracking.pilot.common.dto.TripConfirmationDto;
import com.dortavik.prime.tracking.pilot.common.dto.planning.UnavailabilityRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.planning.UnavailabilityResponseDto;
import com.dortavik.prime.tracking.pilot.common.dto.planning.VehicleMatchingRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.planning.VehicleMatchingResponseDto;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.TripConfirmationEvent;
import com.dortavik.prime.tracking.pilot.common.util.Pair;

import java.util.List;
import java.util.Map;

import javax.validation.Valid;

public interface PlanningExternalService {
  List<UnavailabilityResponseDto> getUnavailabilityDuration(
      List<UnavailabilityRequestDto> requestDto);

  List<VehicleMatchingResponseDto> getMatchedVehicles(
      VehicleMatchingRequestDto vehicleMatchingRequestDto);

  Boolean saveTripAcceptRejectMetadataAndSendNotificationToPilot(
      @Valid TripConfirmationDto lineHaulDto);

  void handleTripConfirmationEvent(TripConfirmationEvent tripConfirmationEvent);

  Map<String, Pair<String, String>> fetchPilotDetails(List<String> vehicleNumber);
}
