package com.dortavik.prime.tracking.pilot.common.enums.payout;

public enum PilotPayoutTransactionType {
  MONTHLY_TRANSACTION_1,
  MONTHLY_TRANSACTION_2,
  HOURLY,
  INCENTIVE,
  RELAY,
  BONUS,
  REGULAR
}
