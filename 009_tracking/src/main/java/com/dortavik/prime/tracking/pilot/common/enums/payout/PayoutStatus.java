/*
 * Payout result states; the declaration order ERROR, SUCCESSFUL, WARNING fixes their ordinals.
 */
package com.dortavik.prime.tracking.pilot.common.enums.payout;

public enum PayoutStatus {
  ERROR,
  SUCCESSFUL,
  WARNING
}
