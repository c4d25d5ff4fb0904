package com.dortavik.prime.tracking.pilot.common.enums.app;

public enum PayoutDetailComponentType {
  NOT_REPORTED,
  NOT_CONFIRMED,
  LATE_REPORTED,
  CASHBOOK_DEBIT
}
