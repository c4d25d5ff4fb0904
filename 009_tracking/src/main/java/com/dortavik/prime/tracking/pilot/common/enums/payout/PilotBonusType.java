/*
 * Bonus types TRIP_BONUS and DETENTION_BONUS, with no fields or methods.
 */
package com.dortavik.prime.tracking.pilot.common.enums.payout;

public enum PilotBonusType {
  TRIP_BONUS,
  DETENTION_BONUS
}
