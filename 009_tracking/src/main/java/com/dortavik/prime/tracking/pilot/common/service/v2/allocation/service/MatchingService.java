/*
 * match runs a full matching for a node and window; the other methods either read a response it
 * produced or run it again and narrow the result.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.algorithm.PilotTripMatching.PilotDetail;
import com.dortavik.prime.tracking.pilot.common.algorithm.PilotTripMatching.TrackingDetail;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.MatchingResponse;
import com.dortavik.prime.tracking.pilot.common.util.Pair;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.joda.time.DateTime;

/**
 * Matches the pilots available for a node with the trips leaving it in a window.
 */
public interface MatchingService {

  MatchingResponse match(NodeDto nodeDto, DateTime startTimestamp, DateTime endTimestamp);

  /**
   * executionTimestamp is separate from the window and is the time the assignable cut-off is
   * measured from.
   */
  List<Pair<TrackingDetail, PilotDetail>> getAssignablePilotTrackingList(NodeDto nodeDto,
      DateTime startTimestamp, DateTime endTimestamp, DateTime executionTimestamp);

  /**
   * Reads an existing response, so it does not run the matching again.
   */
  Optional<TrackingDetail> getAssignableTrackingFromResponse(MatchingResponse matchingResponse,
      Long pilotId);

  TrackingDetail getAssignableVntId(Long pilotId, NodeDto nodeDto, DateTime startTimestamp,
      DateTime endTimestamp);

  /**
   * Keyed by pilot id; an empty Optional marks a pilot with no trip found.
   */
  Map<Long, Optional<TrackingDetail>> dryRunMatch(NodeDto sourceNode, NodeDto destinationNode,
      DateTime executionTimestamp);
}
