package com.dortavik.prime.tracking.pilot.common.util;

public final class PrimaryPilotPayoutUtils {

  private PrimaryPilotPayoutUtils() {
  }

  /**
   * The value as text for the payout PDF; null becomes "".
   */
  public static String getStringValue(Object value) {
    return value == null ? "" : String.valueOf(value);
  }
}
