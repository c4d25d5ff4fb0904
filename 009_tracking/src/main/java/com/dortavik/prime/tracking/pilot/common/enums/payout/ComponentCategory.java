package com.dortavik.prime.tracking.pilot.common.enums.payout;

public enum ComponentCategory {
  BASIC_EARNING,
  ARREARS,
  PENALTY,
  DEDUCTION,
  REFUND,
  ALLOWANCE
}
