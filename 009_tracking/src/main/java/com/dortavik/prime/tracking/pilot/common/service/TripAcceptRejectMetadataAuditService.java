/*
 * Declares fetching audit DTO lists for a batch of trip ids in one call, grouped under Long keys.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.dto.TripAcceptRejectMetadataAuditDto;

import java.util.List;
import java.util.Map;

public interface TripAcceptRejectMetadataAuditService {

  Map<Long, List<TripAcceptRejectMetadataAuditDto>> getTripIdToLatestTripAcceptRejectMetadataAudit(
      List<Long> tripIds);
}
