/*
 * Read-only Lombok value built through its builder, holding one duty's penalty line: duty and
 * next-duty times, unavailability hours as text and the amount.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

import org.joda.time.DateTime;

@Getter
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class PilotPayoutDurationWisePenaltyBreakupDto {

  private Long dutyId;
  private DateTime dutySentTime;
  private DateTime dutyExpectedReportTime;
  private Long nextDutyId;
  private DateTime nextDutyActualReportTime;
  private String unavailabilityHours;
  private Integer amount;
}
