/*
 * Declares the link to ticketing over publish-subscribe topics. It builds and sends ticket change
 * messages, generates new tickets and builds generation DTOs from metadata. It also reads ticket
 * data back by generator ids, filters, vehicle or duty range.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.athena.utility.dto.BasePubSubDto;
import com.dortavik.prime.tracking.pilot.common.dto.TicketDataDto;
import com.dortavik.prime.tracking.pilot.common.dto.TicketDataFilterDto;
import com.dortavik.prime.tracking.pilot.common.dto.TicketDto2;
import com.dortavik.prime.tracking.pilot.common.dto.TicketMetaInfoDto;
import com.dortavik.prime.tracking.pilot.common.enums.AlertTicketChangeType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public interface TicketingService {

  boolean sendToTicketingService(
      String destinationTopic,
      AlertTicketChangeType changeType,
      TicketDto2 ticketUpdateDto,
      DateTime changeTime);

  /**
   * Takes the same arguments as sendToTicketingService but returns the built BasePubSubDto instead
   * of a boolean, so the caller can inspect the message or send it itself.
   */
  BasePubSubDto getBasePubSubDto(
      String destinationTopic,
      AlertTicketChangeType changeType,
      TicketDto2 ticketUpdateDto,
      DateTime changeTime);

  boolean generateNewTicket(String destinationTopic, TicketDto2 ticketDto);

  TicketDto2 getGenerationDtoForMetadataChange(
      String categoryName, String key, Map<String, String> metadata);

  /**
   * Single key and value form of the metadata overload above, for one metadata entry.
   */
  TicketDto2 getGenerationDtoForMetadataChange(
      String categoryName, String key, String keyName, String keyVal);

  List<TicketDataDto> getTicketDataFromGeneratorIds(TicketDataFilterDto ticketDataFilterDto);

  Long getVerifyTyreTicketId(String vehilceNumber, String tyreTicketKey);

  /**
   * createdAfter and createdBefore are Long bounds, unlike the DateTime change time used elsewhere
   * in this interface.
   */
  List<TicketMetaInfoDto> getFromTicketFilters(String key, Long createdAfter,
      Long createdBefore, List<String> openStatus);

  List<TicketMetaInfoDto> getTicketsCreatedAfterFilteringByPilotIdAndLastCompletedDuty
          (PilotDuty firstDuty, PilotDuty lastDuty);
}
