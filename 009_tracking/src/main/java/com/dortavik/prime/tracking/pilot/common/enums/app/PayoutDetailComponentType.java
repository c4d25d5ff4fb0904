package com.dortavik.prime.tracking.pilot.common.enums.app;

import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;

/**
 * Kind of detail the pilot app can open for a payout component: the penalty breakups, the
 * cashbook debits and the leave and absence breakups.
 */
public enum PayoutDetailComponentType {
  NOT_REPORTED,
  NOT_CONFIRMED,
  LATE_REPORTED,
  CASHBOOK_DEBIT,
  LEAVE,
  ABSENT;

  /** The detail kind of a component, or null for a component without a detail view. */
  public static PayoutDetailComponentType getByComponentName(ComponentName componentName) {
    if (componentName == null) {
      return null;
    }
    switch (componentName) {
      case NOT_REPORTED:
      case NOT_REPORTED_PENALTY:
        return NOT_REPORTED;
      case DUTY_NOT_ACCEPTED_PENALTY:
        return NOT_CONFIRMED;
      case LATE_REPORTING:
      case LATE_REPORTED_PENALTY:
      case LATE_REPORTING_PENALTY:
        return LATE_REPORTED;
      case CASHBOOK:
        return CASHBOOK_DEBIT;
      default:
        return null;
    }
  }
}
