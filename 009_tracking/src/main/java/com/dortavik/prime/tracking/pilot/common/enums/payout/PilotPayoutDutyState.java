/*
 * Duty states for payout, from PENALTY to CONVERT_TO_REGULAR; nine bare constants.
 */
package com.dortavik.prime.tracking.pilot.common.enums.payout;

public enum PilotPayoutDutyState {
  PENALTY,
  DUTY,
  JOINED,
  PSEUDO_DUTY,
  INACTIVE,
  LEAVE,
  LAST_WORKING_DAY,
  CONVERT_TO_TEMP,
  CONVERT_TO_REGULAR
}
