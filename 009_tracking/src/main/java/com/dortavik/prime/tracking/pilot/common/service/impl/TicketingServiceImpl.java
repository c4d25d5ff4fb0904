package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.athena.utility.dto.BasePubSubDto;
import com.dortavik.prime.tracking.pilot.common.dto.TicketDataDto;
import com.dortavik.prime.tracking.pilot.common.dto.TicketDataFilterDto;
import com.dortavik.prime.tracking.pilot.common.dto.TicketDto2;
import com.dortavik.prime.tracking.pilot.common.dto.TicketMetaInfoDto;
import com.dortavik.prime.tracking.pilot.common.enums.AlertTicketChangeType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.restclient.IPrimeRestClient;
import com.dortavik.prime.tracking.pilot.common.service.TicketingService;
import com.dortavik.prime.tracking.pilot.common.service.publisher.SNSPublisherService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Ticket changes go to the ticketing service as events on its SNS topic (ticketing.topic.arn);
 * ticket look-ups are asked of its REST API (ticketing.service.url).
 */
@Slf4j
@Service
public class TicketingServiceImpl implements TicketingService {

  static final String VERIFY_TYRE_TICKET_TYPE = "VERIFY_TYRE";
  static final String TYRE_CARE_TICKET_TYPE = "TYRE_CARE";
  static final List<String> OPEN_TICKET_STATES = Arrays.asList("OPEN", "IN_PROGRESS", "REOPENED");

  @Value("${ticketing.topic.arn}")
  private String ticketingTopicArn;

  @Value("${ticketing.service.url}")
  private String ticketingServiceUrl;

  @Autowired private SNSPublisherService snsPublisherService;

  @Autowired private IPrimeRestClient primeRestClient;

  @Autowired private ObjectMapper objectMapper;

  @Override
  public boolean sendToTicketingService(String destinationTopic, AlertTicketChangeType changeType,
      TicketDto2 ticketUpdateDto, DateTime changeTime) {
    BasePubSubDto message = getBasePubSubDto(destinationTopic, changeType, ticketUpdateDto,
        changeTime);
    return null != message && null != snsPublisherService.publish(ticketingTopicArn, message);
  }

  /**
   * The envelope names the sender (destinationTopic) in its id, the change type as event type and
   * carries the ticket as JSON. Null when the ticket cannot be written as JSON.
   */
  @Override
  public BasePubSubDto getBasePubSubDto(String destinationTopic, AlertTicketChangeType changeType,
      TicketDto2 ticketUpdateDto, DateTime changeTime) {
    try {
      BasePubSubDto message = new BasePubSubDto();
      message.setId(destinationTopic + "-" + UUID.randomUUID());
      message.setEventType(changeType.name());
      message.setEventTimestamp(changeTime);
      message.setMessage(objectMapper.writeValueAsString(ticketUpdateDto));
      return message;
    } catch (Exception e) {
      log.error("Failed to build ticket message for {}", ticketUpdateDto, e);
      return null;
    }
  }

  @Override
  public boolean generateNewTicket(String destinationTopic, TicketDto2 ticketDto) {
    return sendToTicketingService(destinationTopic, AlertTicketChangeType.NEW_TICKET, ticketDto,
        DateTime.now());
  }

  /**
   * categoryName is the generator, key the generator's ticket id.
   */
  @Override
  public TicketDto2 getGenerationDtoForMetadataChange(String categoryName, String key,
      Map<String, String> metadata) {
    return TicketDto2.builder()
        .generatorId(categoryName)
        .generatorTicketId(key)
        .metadata(metadata)
        .build();
  }

  @Override
  public TicketDto2 getGenerationDtoForMetadataChange(String categoryName, String key,
      String keyName, String keyVal) {
    Map<String, String> metadata = new HashMap<>();
    metadata.put(keyName, keyVal);
    return getGenerationDtoForMetadataChange(categoryName, key, metadata);
  }

  @Override
  public List<TicketDataDto> getTicketDataFromGeneratorIds(TicketDataFilterDto ticketDataFilterDto) {
    try {
      List<TicketDataDto> tickets = primeRestClient.post(ticketingServiceUrl + "/ticket/data", null,
          ticketDataFilterDto, new ParameterizedTypeReference<List<TicketDataDto>>() {}, true, false);
      return null != tickets ? tickets : new ArrayList<>();
    } catch (Exception e) {
      log.error("Failed to fetch tickets for {}", ticketDataFilterDto, e);
      throw new IllegalStateException("Failed to fetch tickets from ticketing service", e);
    }
  }

  /**
   * The open verify-tyre ticket of the vehicle under the generator key given (the hub code), or
   * null when there is none.
   */
  @Override
  public Long getVerifyTyreTicketId(String vehilceNumber, String tyreTicketKey) {
    Map<String, List<String>> metadataFilter = new HashMap<>();
    metadataFilter.put("vehicleNumber", Collections.singletonList(vehilceNumber));
    TicketDataFilterDto filter = TicketDataFilterDto.builder()
        .ticketType(VERIFY_TYRE_TICKET_TYPE)
        .generatorTicketKey(tyreTicketKey)
        .metadataFilter(metadataFilter)
        .ticketStates(OPEN_TICKET_STATES)
        .build();
    List<TicketDataDto> tickets = getTicketDataFromGeneratorIds(filter);
    return CollectionUtils.isEmpty(tickets) ? null : tickets.get(0).getTicketId();
  }

  /**
   * Tickets of type key created between createdAfter and createdBefore (epoch millis, either may be
   * null for an open end) in one of the states given.
   */
  @Override
  public List<TicketMetaInfoDto> getFromTicketFilters(String key, Long createdAfter,
      Long createdBefore, List<String> openStatus) {
    return getMetaInfo(key, createdAfter, createdBefore, openStatus, null);
  }

  /**
   * Tyre care tickets raised about the pilot of lastDuty after firstDuty ended (or at any time
   * before, with no first duty) up to the end of lastDuty.
   */
  @Override
  public List<TicketMetaInfoDto> getTicketsCreatedAfterFilteringByPilotIdAndLastCompletedDuty(
      PilotDuty firstDuty, PilotDuty lastDuty) {
    Long from = null != firstDuty && null != firstDuty.getActualCompletionTimestamp()
        ? firstDuty.getActualCompletionTimestamp().getMillis() : null;
    Long to = null != lastDuty.getActualCompletionTimestamp()
        ? lastDuty.getActualCompletionTimestamp().getMillis() : null;
    return getMetaInfo(TYRE_CARE_TICKET_TYPE, from, to, null,
        Collections.singletonMap("pilotId", Collections.singletonList(String.valueOf(lastDuty.getPilotId()))));
  }

  private List<TicketMetaInfoDto> getMetaInfo(String ticketType, Long createdAfter,
      Long createdBefore, List<String> states, Map<String, List<String>> metadataFilter) {
    Map<String, Object> request = new HashMap<>();
    request.put("ticketType", ticketType);
    request.put("createdAfter", createdAfter);
    request.put("createdBefore", createdBefore);
    request.put("ticketStates", states);
    request.put("metadataFilter", metadataFilter);
    // A failed call is not swallowed: an empty list would read as "no tickets" to payout.
    List<TicketMetaInfoDto> tickets = primeRestClient.post(ticketingServiceUrl + "/ticket/meta-info",
        null, request, new ParameterizedTypeReference<List<TicketMetaInfoDto>>() {}, true, false);
    return null != tickets ? tickets : new ArrayList<>();
  }
}
