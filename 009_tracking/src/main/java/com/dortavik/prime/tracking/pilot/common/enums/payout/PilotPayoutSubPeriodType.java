package com.dortavik.prime.tracking.pilot.common.enums.payout;

public enum PilotPayoutSubPeriodType {
  SUB_PERIOD_1,
  SUB_PERIOD_3
}
