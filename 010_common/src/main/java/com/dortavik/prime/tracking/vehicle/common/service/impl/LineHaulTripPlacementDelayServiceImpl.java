/*
 * Stores and reads reasons given for delays in placing a journey. A new reason is accepted only
 * when a line haul trip exists for its journey id. It is saved as active with the server time, and
 * returned as a DTO built from the saved entity. Reads return the newest active reason for a
 * journey id and type. One converter maps entities to DTOs for both paths.
 */
package com.dortavik.prime.tracking.vehicle.common.service.impl;

import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.vehicle.common.dto.LineHaulTripPlacementDelayDTO;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTrip;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTripPlacementDelay;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.LineHaulTripPlacementDelayMySqlRepository;
import com.dortavik.prime.tracking.vehicle.common.service.LineHaulTripPlacementDelayService;
import com.dortavik.prime.tracking.vehicle.common.service.LineHaulTripService;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LineHaulTripPlacementDelayServiceImpl implements LineHaulTripPlacementDelayService {

    private static final Logger log = LoggerFactory.getLogger(LineHaulTripPlacementDelayServiceImpl.class);

    @Autowired
    LineHaulTripPlacementDelayMySqlRepository lineHaulTripPlacementDelayMySqlRepository;

    @Autowired
    LineHaulTripService lineHaulTripService;

    @Override
    public LineHaulTripPlacementDelayDTO getLatestDelayForJourneyIdAndJourneyType(Long journeyId, JourneyType journeyType) {
        // Among the active records for this journey id and type, the one with the latest created
        // timestamp is returned; the result is null when none match.
        LineHaulTripPlacementDelay delay = lineHaulTripPlacementDelayMySqlRepository
            .findTopByJourneyIdAndJourneyTypeAndIsActiveIsTrueOrderByCreatedTimestampDesc(journeyId, journeyType);
        if (delay == null) {
            log.debug("no placement delay reason found for journey type {} and journey id {}", journeyType,
                journeyId);
            return null;
        }
        return convertToDTO(delay);
    }

    @Override
    public LineHaulTripPlacementDelayDTO convertToDTO(LineHaulTripPlacementDelay delay) {
        // The DTO names differ from the entity's: the entity's comments field maps to remarks, and
        // createdBy maps to createdById.
        return LineHaulTripPlacementDelayDTO.builder()
            .id(delay.getId())
            .journeyId(delay.getJourneyId())
            .journeyType(delay.getJourneyType())
            .reason(delay.getReason())
            .additionalReason(delay.getAdditionalReason())
            .remarks(delay.getComments())
            .createdById(delay.getCreatedBy())
            .createdTimestamp(delay.getCreatedTimestamp())
            .build();
    }

    @Override
    public LineHaulTripPlacementDelayDTO addPlacementDelayReason(LineHaulTripPlacementDelayDTO placementDelayDTO) {
        // The existence check uses only the journey id against line haul trips, whatever journey
        // type the DTO carries.
        LineHaulTrip lineHaulTrip = lineHaulTripService.getLineHaulTrip(placementDelayDTO.getJourneyId());
        if (lineHaulTrip == null) {
            log.error("No line haul trip found for journey id {} and journey type {}", placementDelayDTO.getJourneyId(),
                placementDelayDTO.getJourneyType());
            // Returns null instead of throwing when no trip exists, so callers must check the
            // result.
            return null;
        }
        LineHaulTripPlacementDelay delay = new LineHaulTripPlacementDelay();
        delay.setJourneyId(placementDelayDTO.getJourneyId());
        delay.setJourneyType(placementDelayDTO.getJourneyType());
        delay.setReason(placementDelayDTO.getReason());
        delay.setAdditionalReason(placementDelayDTO.getAdditionalReason());
        delay.setComments(placementDelayDTO.getRemarks());
        delay.setCreatedBy(placementDelayDTO.getCreatedById());
        // Any id or created timestamp in the incoming DTO is ignored, and the time is set here.
        delay.setCreatedTimestamp(DateTime.now());
        delay.setIsActive(true);
        // The saved entity, which carries the id assigned on save, is what gets converted and
        // returned.
        delay = lineHaulTripPlacementDelayMySqlRepository.save(delay);
        return convertToDTO(delay);
    }
}
