/*
 * Builds the puncture-reporting options for one vehicle: which tyre layout it has and which
 * positions already carry a puncture ticket in the current chat conversation.
 * `findPuncturedTyreForVehicle` reads the vehicle's tyre positions from the asset-tracking service
 * and matches them against three known layouts. It then reads the TICKET chatbot record for the
 * conversation and takes the tyre positions already pictured in that ticket's metadata. Finally it
 * expands the chosen layout into a position-to-flag map that marks those positions true.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.impl;

import com.dortavik.prime.tracking.pilot.common.converter.TicketMetaDataConverter;
import com.dortavik.prime.tracking.pilot.common.dto.app.PunctureTyrePositionResponseDto;
import com.dortavik.prime.tracking.pilot.common.enums.chatbot.ChatBotTagType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.TyrePosition;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.VehicleLayout;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.chatbot.ChatBot;
import com.dortavik.prime.tracking.pilot.common.service.AssetTrackingApiService;
import com.dortavik.prime.tracking.pilot.common.service.ChatBotService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotVehicleService;
import com.dortavik.prime.tracking.pilot.common.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class PilotVehicleServiceImpl implements PilotVehicleService {
  /**
   * Collaborators that supply tyre positions from the asset backend, the conversation's TICKET
   * record, and the parsing of its metadata string into maps.
   */
  @Autowired private AssetTrackingApiService assetTrackingApiService;
  @Autowired private ChatBotService chatBotService;
  @Autowired private TicketMetaDataConverter ticketMetaDataConverter;

  @Override
  public PunctureTyrePositionResponseDto findPuncturedTyreForVehicle(
      Long conversationId, String vehicleNumber) {
    List<String> tyrePositions = assetTrackingApiService.getTyrePositionsForVehicle(vehicleNumber);
    log.info("Tyre positions found {} for vehicleNumber {} ", tyrePositions, vehicleNumber);
    // A null or empty position list from the asset backend means the layout cannot be identified,
    // so the request fails with PrimeException instead of returning an empty map.
    if (!CollectionUtils.isEmpty(tyrePositions)) {
      VehicleLayout layoutType = identifyVehicleLayout(tyrePositions);
      List<String> tyrePositionsWithExistingTickets = new ArrayList<>();
      // With no TICKET record or no metadata, the list stays empty and every position in the
      // layout is reported as false.
      ChatBot chatBot = chatBotService.findByConversationId(conversationId, ChatBotTagType.TICKET);
      if (Objects.nonNull(chatBot)) {
        String metadata = chatBot.getMetadata();
        log.info("metadata found {} for conversationId {}", metadata, conversationId);
        if (Objects.nonNull(metadata)) {
          Map<String, String> metadataMap = ticketMetaDataConverter.parseStringToMap(metadata);
          // Metadata is parsed twice: the outer map's "imageUrl" value is itself a serialized map
          // whose keys are the tyre positions that already have images on a ticket.
          Map<String, String> tyrePositionImageMap =
              ticketMetaDataConverter.parseStringToMap(metadataMap.get("imageUrl"));
          if (!CollectionUtils.isEmpty(tyrePositionImageMap)) {
            tyrePositionsWithExistingTickets = new ArrayList<>(tyrePositionImageMap.keySet());
          }
          log.info("positions with existing puncture tickets {}", tyrePositionsWithExistingTickets);
        }
      }
      // The keys of the flag map come from the identified layout, not from the backend list. Extra
      // reported positions are therefore dropped, and so are ticket positions outside the layout.
      return PunctureTyrePositionResponseDto.builder()
          .layoutType(layoutType)
          .tyrePicMinCount(Constants.MIN_PUNCTURE_IMG_COUNT)
          .tyrePicMaxCount(Constants.MAX_PUNCTURE_IMG_COUNT)
          .tyrePositionBooleanMap(
              formTyrePositionBooleanMap(
                  tyrePositionsWithExistingTickets, fetchTyrePositionsFromLayout(layoutType)))
          .build();
    } else {
      throw new PrimeException("Couldn't fetch tyre positions from asset backend.");
    }
  }

  /**
   * The checks run from the most tyres down, and the first layout whose positions are all present
   * wins. A list that contains every eleven-tyre position is classed as ELEVEN_TYRE even if it
   * also covers a seven-tyre layout. Positions outside a layout do not block a match.
   */
  private VehicleLayout identifyVehicleLayout(List<String> tyrePositions) {
    if (tyrePositions.containsAll(TyrePosition.fetchElevenTyreVehicleLayout())) {
      return VehicleLayout.ELEVEN_TYRE;
    } else if (tyrePositions.containsAll(TyrePosition.fetchSevenTyreVehicleLayoutType1())) {
      return VehicleLayout.SEVEN_TYRE_TYPE_1;
    } else if (tyrePositions.containsAll(TyrePosition.fetchSevenTyreVehicleLayoutType2())) {
      return VehicleLayout.SEVEN_TYRE_TYPE_2;
    }
    // Reached when no layout's full set of positions is present, for example when the backend
    // reports only some of a seven-tyre layout's positions.
    throw new PrimeException("Unknown vehicle layout found");
  }

  /**
   * Maps each layout position to whether it already has a ticket. With layout positions P1 and P2
   * and ticketed positions [P2], the result is {P1=false, P2=true}.
   */
  private Map<TyrePosition, Boolean> formTyrePositionBooleanMap(
      List<String> tyrePositionsWithExistingTickets, List<String> tyrePositions) {
    Map<TyrePosition, Boolean> tyrePositionBooleanMap = new HashMap<>();
    if (!CollectionUtils.isEmpty(tyrePositionsWithExistingTickets)) {
      tyrePositions.forEach(
          it -> {
            if (tyrePositionsWithExistingTickets.contains(it)) {
              // `TyrePosition.valueOf` requires each layout string to be an exact enum constant
              // name, or it throws IllegalArgumentException.
              tyrePositionBooleanMap.put(TyrePosition.valueOf(it), Boolean.TRUE);
            } else {
              tyrePositionBooleanMap.put(TyrePosition.valueOf(it), Boolean.FALSE);
            }
          });
    } else {
      // With no ticketed positions, every layout position maps to false, matching what the other
      // branch would produce.
      tyrePositions.forEach(it -> tyrePositionBooleanMap.put(TyrePosition.valueOf(it), false));
    }
    return tyrePositionBooleanMap;
  }

  /**
   * Returns an empty list, and so an empty flag map, for any layout other than the three handled
   * here. `identifyVehicleLayout` only ever returns those three.
   */
  private List<String> fetchTyrePositionsFromLayout(VehicleLayout layout) {
    if (VehicleLayout.ELEVEN_TYRE.equals(layout)) {
      return TyrePosition.fetchElevenTyreVehicleLayout();
    } else if (VehicleLayout.SEVEN_TYRE_TYPE_1.equals(layout)) {
      return TyrePosition.fetchSevenTyreVehicleLayoutType1();
    } else if (VehicleLayout.SEVEN_TYRE_TYPE_2.equals(layout)) {
      return TyrePosition.fetchSevenTyreVehicleLayoutType2();
    }
    return new ArrayList<>();
  }
}
