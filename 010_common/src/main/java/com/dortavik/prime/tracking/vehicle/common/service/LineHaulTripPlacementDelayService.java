/*
 * Declares placement delay handling for a journey identified by journey id and JourneyType:
 * fetching the latest delay as a DTO, converting a stored LineHaulTripPlacementDelay entity into
 * that DTO, and adding a delay reason, which returns a DTO.
 */
package com.dortavik.prime.tracking.vehicle.common.service;

import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.vehicle.common.dto.LineHaulTripPlacementDelayDTO;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTripPlacementDelay;

public interface LineHaulTripPlacementDelayService {

  LineHaulTripPlacementDelayDTO getLatestDelayForJourneyIdAndJourneyType(
      Long journeyId, JourneyType journeyType);

  LineHaulTripPlacementDelayDTO convertToDTO(
      LineHaulTripPlacementDelay lineHaulTripPlacementDelay);

  LineHaulTripPlacementDelayDTO addPlacementDelayReason(
      LineHaulTripPlacementDelayDTO lineHaulTripPlacementDelayDTO);
}
