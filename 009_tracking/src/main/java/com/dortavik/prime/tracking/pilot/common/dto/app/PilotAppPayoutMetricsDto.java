/*
 * Turns a stored payout metrics record, whose durations are held in milliseconds, into whole-hour
 * figures for the app. All the work happens in the converting constructor, and the no-args
 * constructor leaves every field null.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutMetrics;
import com.dortavik.prime.tracking.pilot.common.util.dateTime.TimeUtilsPrime;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class PilotAppPayoutMetricsDto {

  private Integer totalMaxPeriodTimeInHours;
  private Integer totalAbsentTimeInHours;
  private Integer totalInActiveTimeInHours;
  private Integer totalOnLeaveTimeInHours;
  private Integer totalLeavesAllowedInHours;
  private Integer totalPayTimeInHours;

  /**
   * Each duration goes through TimeUtilsPrime.convertMillisToHours, except the leave allowance,
   * which is converted from days by multiplying by 24. For example, leavesAllowed 2 gives 48
   * hours, and a null allowance gives 0. The metrics argument must not be null.
   */
  public PilotAppPayoutMetricsDto(PilotPayoutMetrics metrics) {

    this.totalAbsentTimeInHours = TimeUtilsPrime
        .convertMillisToHours(metrics.getTotalAbsentTimeInMillis());
    this.totalInActiveTimeInHours = TimeUtilsPrime
        .convertMillisToHours(metrics.getTotalInActiveTimeInMillis());

    // leaves are counted in days
    this.totalLeavesAllowedInHours =
        metrics.getLeavesAllowed() != null ? metrics.getLeavesAllowed().intValue() * 24 : 0;

    // The period and pay totals come from day-based millisecond fields, so they are expressed in
    // hours like the rest.
    this.totalMaxPeriodTimeInHours = TimeUtilsPrime
        .convertMillisToHours(metrics.getTotalMaxPeriodDaysInMillis());
    this.totalAbsentTimeInHours = TimeUtilsPrime
        .convertMillisToHours(metrics.getTotalAbsentTimeInMillis());
    this.totalOnLeaveTimeInHours = TimeUtilsPrime
        .convertMillisToHours(metrics.getTotalOnLeaveTimeInMillis());
    this.totalPayTimeInHours = TimeUtilsPrime
        .convertMillisToHours(metrics.getTotalPayDaysInMillis());
  }
}
