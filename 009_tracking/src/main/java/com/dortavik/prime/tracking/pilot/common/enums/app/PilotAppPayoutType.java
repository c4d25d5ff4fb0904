package com.dortavik.prime.tracking.pilot.common.enums.app;

import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;

/** Payout tabs of the pilot app, each shown from one transaction type. */
public enum PilotAppPayoutType {
  MONTHLY(PilotPayoutTransactionType.REGULAR),
  HOURLY(PilotPayoutTransactionType.HOURLY),
  RELAY(PilotPayoutTransactionType.RELAY);

  private final PilotPayoutTransactionType transactionType;

  PilotAppPayoutType(PilotPayoutTransactionType transactionType) {
    this.transactionType = transactionType;
  }

  public PilotPayoutTransactionType getTransactionType() {
    return transactionType;
  }
}
