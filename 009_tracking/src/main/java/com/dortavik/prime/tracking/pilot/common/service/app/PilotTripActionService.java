/*
 * Declares four pilot trip operations: building a PilotActionRequestDTO from a V2 request,
 * applying an action code to an activity, accepting or rejecting a trip, and reading a penalty
 * hours value.
 */
package com.dortavik.prime.tracking.pilot.common.service.app;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotActionRequestDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotActionV2RequestDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.TripAcceptRejectResponseDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.PilotAcceptRejectRequestDto;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidAccessTokenException;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidActionException;

public interface PilotTripActionService {

  PilotActionRequestDTO generatePilotActionRequestDTO(PilotActionV2RequestDTO pilotActionRequest, Long activityId, Long pilotId);

  /**
   * Takes the V2 request, an Integer actionCode and the acting User. It can throw three exception
   * types, including InvalidActionException.
   */
  Boolean tripAction(Long activityId, PilotActionV2RequestDTO pilotActionRequest, Integer actionCode, User pilot)
      throws PrimeException, InvalidAccessTokenException, InvalidActionException;

  /**
   * shouldForceRefresh is a boxed Boolean, so null may be passed.
   */
  TripAcceptRejectResponseDto acceptRejectTrip(
      PilotAcceptRejectRequestDto pilotAcceptRequestDto, User pilot, Boolean shouldForceRefresh)
      throws PrimeException;

  Integer getPenaltyHours();


}
