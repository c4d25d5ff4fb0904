/*
 * Kilometre targets and achievements, split into low- and high-utilisation buckets with
 * completed-trip counts, plus the per-trip summaries.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@AllArgsConstructor
@ToString
public class PilotAppTripSummaryV3DTO {
  /**
   * There is no no-arg constructor, so callers pass all nine values in declaration order.
   */
  Integer totalTargetKm;
  Integer totalAchievedKm;
  Integer lowUtilTargetKm;
  Integer lowUtilAchievedKm;
  Integer lowUtilCompletedTrip;
  Integer highUtilTargetKm;
  Integer highUtilAchievedKm;
  Integer highUtilCompletedTrip;
  List<PilotAppTripSummaryV2DTO> tripSummaryList;
}
