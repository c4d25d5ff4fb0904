/*
 * Names the two kinds a pilot payout can be: FNF or monthly.
 */
package com.dortavik.prime.tracking.pilot.common.enums.payout;

public enum PilotPayoutType {
  FNF_PAYOUT,
  MONTHLY_PAYOUT
}
