/*
 * Holds one pilot payout split into two phases, each with an amount, a processed date and a hold
 * reason, plus pay days, the amount before deductions, penalty, deduction and the payout end date.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout.chatbot;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

/**
 * With the all-args constructor package-private and no no-arg constructor, code outside this
 * package can only create instances through the builder.
 */
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Setter
@Getter
@ToString
public class ChatbotPayoutDetailsDto {

  private Long pilotId;

  private Long pilotPayoutId;

  private Integer phase1Amount;

  private Integer phase2Amount;

  private DateTime phase1ProcessedDate;

  private DateTime phase2ProcessedDate;

  private String phase1HoldReason;

  private String phase2HoldReason;

  private String payDays;

  private Integer payableAmountWoDeductions;

  private Integer penalty;

  private Integer deduction;

  private DateTime payoutEndDate;

}
