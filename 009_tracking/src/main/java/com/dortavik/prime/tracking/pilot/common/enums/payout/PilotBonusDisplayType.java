package com.dortavik.prime.tracking.pilot.common.enums.payout;

import java.util.Arrays;
import java.util.List;

public enum PilotBonusDisplayType {
  ALL_BONUSES,
  TRIP_BONUS,
  LOADING_DETENTION_BONUS,
  UNLOADING_DETENTION_BONUS,
  TOUCHING_DETENTION_BONUS;

  /** The bonus types paid for detention at a node, i.e. all but trip bonuses. */
  public static List<PilotBonusDisplayType> detentionBonusTypes() {
    return Arrays.asList(LOADING_DETENTION_BONUS, UNLOADING_DETENTION_BONUS,
        TOUCHING_DETENTION_BONUS);
  }
}
