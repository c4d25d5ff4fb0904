package com.dortavik.prime.tracking.pilot.common.enums.payout;

public enum PilotBonusDisplayType {
  ALL_BONUSES,
  TRIP_BONUS,
  LOADING_DETENTION_BONUS,
  UNLOADING_DETENTION_BONUS,
  TOUCHING_DETENTION_BONUS
}
