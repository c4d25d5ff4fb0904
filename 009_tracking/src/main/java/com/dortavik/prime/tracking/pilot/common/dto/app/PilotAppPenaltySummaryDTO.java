/*
 * Holds penalty totals per category, each starting at zero rather than null.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PilotAppPenaltySummaryDTO {

  private Double totalPenalty = 0D;
  private Double lateReporting = 0D;
  private Double missedTrips = 0D;
  private Double lostAssets = 0D;
}
