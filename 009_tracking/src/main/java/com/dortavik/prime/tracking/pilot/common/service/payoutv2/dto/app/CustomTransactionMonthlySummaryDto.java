/*
 * Mutable monthly summary row with the month start in seconds, status, transaction type and payout
 * id, filled through the implicit constructor and the setters.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app;

import java.math.BigInteger;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CustomTransactionMonthlySummaryDto {

  private BigInteger startOfMonthInSeconds;
  private String status;
  private String transactionType;
  private BigInteger payoutId;
}
