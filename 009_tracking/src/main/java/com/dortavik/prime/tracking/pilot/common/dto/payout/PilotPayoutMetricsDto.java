/*
 * Holds one pilot's payout figures: time totals in milliseconds, penalty, duty and trip counts,
 * and the last working time. Lombok generates getters, setters, equals/hashCode, a builder and a
 * package-private constructor taking every field.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout;

import java.beans.ConstructorProperties;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import org.joda.time.DateTime;

@Getter
@Setter
@EqualsAndHashCode
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE, onConstructor = @__(@ConstructorProperties({"pilotId", "totalOnDutyTimeInMillis",
    "totalNonPayableDngTimeInMillis", "totalOnLeaveTimeInMillis", "totalInActiveTimeInMillis",
    "totalAbsentTimeInMillis", "totalOnRestTimeInMillis", "totalNotConfirmedPenalty",
    "totalLateReportedPenalty",
    "totalNotReportedPenalty", "totalPayDaysInMillis", "leavesAllowed", "totalMaxPeriodDaysInMillis",
    "totalDuties",
    "totalTrips", "maxDaysInMonth", "totalExtraolatedDays", "lastWorkingTimestamp"})))
public class PilotPayoutMetricsDto {

  private Long pilotId;

  private Long totalOnDutyTimeInMillis;

  private Long totalNonPayableDngTimeInMillis;

  private Long totalOnLeaveTimeInMillis;

  private Long totalInActiveTimeInMillis;

  private Long totalAbsentTimeInMillis;

  private Long totalOnRestTimeInMillis;

  private Integer totalNotConfirmedPenalty;

  private Integer totalLateReportedPenalty;

  private Integer totalNotReportedPenalty;

  private Long totalPayDaysInMillis;

  // A primitive, so an unset value is 0 rather than null, unlike the boxed fields.
  private int leavesAllowed;

  private Long totalMaxPeriodDaysInMillis;

  private Integer totalDuties;

  private Integer totalTrips;

  private Integer maxDaysInMonth;

  private Integer totalExtraolatedDays;

  // Uses Joda-Time, not java.time.
  private DateTime lastWorkingTimestamp;

}
