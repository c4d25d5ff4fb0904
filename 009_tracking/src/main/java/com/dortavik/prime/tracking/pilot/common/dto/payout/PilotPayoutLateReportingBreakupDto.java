/*
 * Holds one duty's send, acceptance and reporting times, its delay and an amount; Lombok gives it
 * a builder and getters but no setters.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout;

import lombok.Builder;
import lombok.Getter;

import org.joda.time.DateTime;

@Builder
@Getter
public class PilotPayoutLateReportingBreakupDto {
  private Long dutyId;
  private DateTime dutySentTime;
  private DateTime dutyAcceptanceTime;
  private DateTime expectedReportingTime;
  private DateTime actualReportingTime;
  /**
   * This is boxed, so it is null when the builder omits it.
   */
  private Long reportingDelayInMillis;
  private Double amount;
}
