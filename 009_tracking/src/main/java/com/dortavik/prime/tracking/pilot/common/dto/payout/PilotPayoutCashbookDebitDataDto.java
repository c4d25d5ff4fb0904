package com.dortavik.prime.tracking.pilot.common.dto.payout;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

/**
 * Read from the cashbook's debit entries through the ObjectMapper (no-arg constructor and
 * setters); every field is boxed and may be null.
 */
@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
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
