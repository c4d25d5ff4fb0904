/*
 * Reads accept/reject metadata audit records for a batch of trips and returns them as DTOs grouped
 * by line-haul trip id. The repository query fetches the rows ordered by last-updated timestamp
 * ascending. Each entity is converted to a DTO through Jackson's ObjectMapper, and the grouping
 * keeps that order inside each trip's list.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.prime.tracking.pilot.common.dto.TripAcceptRejectMetadataAuditDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.TripAcceptRejectMetadataAudit;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.TripAcceptRejectMetadataAuditRepository;
import com.dortavik.prime.tracking.pilot.common.service.TripAcceptRejectMetadataAuditService;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@FieldDefaults(level = AccessLevel.PRIVATE)
public class TripAcceptRejectMetadataAuditServiceImpl
    implements TripAcceptRejectMetadataAuditService {

  final TripAcceptRejectMetadataAuditRepository tripAcceptRejectMetadataAuditRepository;
  final ObjectMapper objectMapper;

  @Override
  public Map<Long, List<TripAcceptRejectMetadataAuditDto>>
      getTripIdToLatestTripAcceptRejectMetadataAudit(List<Long> tripIds) {
    List<TripAcceptRejectMetadataAudit> tripAcceptRejectMetadataAudits =
        tripAcceptRejectMetadataAuditRepository.findByIdOrderByLastUpdatedTimestampAsc(tripIds);

    // Collectors.groupingBy rejects a null key, so any row whose DTO has no line-haul trip id
    // makes this call throw. Requested trips with no rows are absent from the map rather than
    // mapped to empty lists.
    return tripAcceptRejectMetadataAudits.stream()
        .map(
            tripAcceptRejectMetadataAudit ->
                objectMapper.convertValue(
                    tripAcceptRejectMetadataAudit, TripAcceptRejectMetadataAuditDto.class))
        .collect(Collectors.groupingBy(TripAcceptRejectMetadataAuditDto::getLineHaulTripId));
  }

  @Autowired
  @ConstructorProperties({"tripAcceptRejectMetadataAuditRepository", "objectMapper"})
  public TripAcceptRejectMetadataAuditServiceImpl(
      final TripAcceptRejectMetadataAuditRepository tripAcceptRejectMetadataAuditRepository,
      final ObjectMapper objectMapper) {
    this.tripAcceptRejectMetadataAuditRepository = tripAcceptRejectMetadataAuditRepository;
    this.objectMapper = objectMapper;
  }
}
