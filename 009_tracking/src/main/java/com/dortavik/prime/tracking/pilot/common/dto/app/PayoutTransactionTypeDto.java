/*
 * Pairs a payout type with display text, an Integer total amount and a processed-transaction flag.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.dortavik.prime.tracking.pilot.common.enums.app.PilotAppPayoutType;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PayoutTransactionTypeDto {
  private PilotAppPayoutType type;
  private String text;
  private Integer totalAmount;
  private Boolean processedTransactionPresent;
}
