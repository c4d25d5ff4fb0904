package com.dortavik.prime.tracking.pilot.common.pojo.payout;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

/**
 * Summary of a single pilot duty.
 */
@Getter
@Setter
@AllArgsConstructor
@Builder
public class PilotDutySummaryView {

  // Duty Id
  private Long dutyId;

  // Duty Completion Time
  private Long dutyCompletionTime;

  /**
   * Closing date is held as text, beside the numeric completion time. Inserting fields shifts the
   * all-args constructor's positional parameters.
   */
  private String dateOfClosing;

  // Service fee for the duty
  private Integer serviceFee;

  // Contribution towards Insurance
  private Integer contributionInsurance;

  // Cash advance on a duty
  private Integer cashAdvance;

  // Deducted pay for any deficiency on a duty
  private Integer deficiencies;

  // Net Service Fee on a duty
  private Integer netServiceFees;
}
