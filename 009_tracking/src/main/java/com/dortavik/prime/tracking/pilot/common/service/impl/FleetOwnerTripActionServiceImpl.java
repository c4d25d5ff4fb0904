/*
 * Lets a fleet owner accept or reject a trip on behalf of one of their pilots. The method checks
 * that the pilot belongs to the session's vendor and maps the request's action to a pilot trip
 * action. It then hands a pilot-side request, with the pilot and Boolean.FALSE, to the pilot trip
 * action service and returns that service's response unchanged. Both services arrive through the
 * constructor.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.FleetOwnerTripAcceptRejectRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.TripAcceptRejectResponseDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.PilotAcceptRejectRequestDto;
import com.dortavik.prime.tracking.pilot.common.enums.PilotTripActionType;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.service.FleetOwnerTripActionService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotTripActionService;
import com.dortavik.prime.tracking.pilot.common.util.VendorUtils;

import java.beans.ConstructorProperties;
import java.util.Optional;

import javax.validation.Valid;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class FleetOwnerTripActionServiceImpl implements FleetOwnerTripActionService {

  /**
   * Set only in the constructor, so these dependencies cannot be swapped after construction.
   */
  private final UserService userService;

  private final PilotTripActionService pilotTripActionService;

  @Override
  public TripAcceptRejectResponseDto acceptRejectTrip(
      @Valid FleetOwnerTripAcceptRejectRequestDto requestDto) {
    // The session's vendor code must equal the pilot's vendor code. A pilot from another vendor is
    // refused with PrimeException before any trip action runs.
    String vendorCode = VendorUtils.getVendorCode();
    User pilot = userService.findById(requestDto.getPilotId());
    if (!vendorCode.equals(pilot.getVendorCode())) {
      log.error(
          "Different vendor codes. Session vendor code {}, pilot ID {} vendor code {}",
          vendorCode,
          requestDto.getPilotId(),
          pilot.getVendorCode());
      throw new PrimeException("Invalid pilot ID");
    }
    // An empty Optional means the request's action type has no matching pilot trip action, and the
    // request is rejected.
    Optional<PilotTripActionType> pilotTripActionType = requestDto.getPilotTripActionType();
    if (!pilotTripActionType.isPresent()) {
      log.warn("Unhandled trip action {}", requestDto.getActionType());
      throw new PrimeException("Unknown trip action");
    }
    // Only the mapped action, reason id and custom reason are carried over from the fleet owner
    // request.
    PilotAcceptRejectRequestDto pilotAcceptRejectRequestDto =
        new PilotAcceptRejectRequestDto(
            pilotTripActionType.get(), requestDto.getReasonId(), requestDto.getCustomReason());
    return pilotTripActionService.acceptRejectTrip(
        pilotAcceptRejectRequestDto, pilot, Boolean.FALSE);
  }

  @Autowired
  @ConstructorProperties({"userService", "pilotTripActionService"})
  public FleetOwnerTripActionServiceImpl(
      final UserService userService, final PilotTripActionService pilotTripActionService) {
    this.userService = userService;
    this.pilotTripActionService = pilotTripActionService;
  }
}
