/*
 * Fixed set of eight approval states for cash records, including disputed, pending and
 * other-location approval outcomes.
 */
package com.dortavik.prime.tracking.pilot.common.enums.vehicletracking.cash;

public enum ApprovalStatus {
  DISPUTED,
  APPROVED,
  NOT_APPROVED,
  OTHER_LOCATION_TXN_NOT_APPROVED,
  OTHER_LOCATION_TXN_APPROVED,
  NEEDS_VERIFICATION,
  VERIFIED,
  PENDING
}
