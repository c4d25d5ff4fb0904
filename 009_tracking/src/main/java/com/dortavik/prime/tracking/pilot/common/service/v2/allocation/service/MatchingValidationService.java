/*
 * Declares one operation that checks a MatchingResponse against a map from each pilot id to the
 * vntIds that pilot may take.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service;

import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.MatchingResponse;

import java.util.Map;
import java.util.Set;

public interface MatchingValidationService {
  void validateMatching(MatchingResponse matchingResponse, Map<Long, Set<Long>> allowedPilotIdVntIdPairs);
}
