package com.dortavik.prime.tracking.pilot.common.enums.payout;

public enum PilotPayoutStatus {
  HOLD,
  PROCESSED,
  NEW,
  FINANCE_APPROVED,
  PET_HEAD_APPROVED,
  INCOMPLETE,
  PET_APPROVED,
  AUTO_HOLD
}
