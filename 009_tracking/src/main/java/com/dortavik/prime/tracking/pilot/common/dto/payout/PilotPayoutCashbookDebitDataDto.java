package com.dortavik.prime.tracking.pilot.common.dto.payout;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

import org.joda.time.DateTime;

/**
 * No no-arg constructor, so instances come from the builder or all-args constructor; every field
 * is boxed and may be null.
 */
@Builder
@Getter
@Setter
@AllArgsConstructor
public class PilotPayoutCashbookDebitDataDto {
  private Long pilotId;
  private Double debitAmount;
  private Long cashTransactionId;
  private String transactionType;
  private DateTime transactionCreatedAt;
  private Long transactionDoneByUserId;
  private String sectionName;
  private String vehicleNumber;
  private String tripCode;
  private String debitRemarks;
}
