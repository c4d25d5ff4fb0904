/*
 * Holds trip, mileage and TAT counts, points, day counts and a penalty summary; every number
 * starts at zero, penalties at null.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class PilotAppTripSummaryDTO {

  private int monthTripCount = 0;
  private int goodMileageCount = 0;
  private int goodTatCount = 0;
  private Integer totalPoints = 0;
  private int availableDays = 0;
  private int totalDays = 0;
  private PilotAppPenaltySummaryDTO penalties;

}
