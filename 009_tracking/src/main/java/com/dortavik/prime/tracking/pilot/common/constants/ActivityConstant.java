package com.dortavik.prime.tracking.pilot.common.constants;

public class ActivityConstant {

  /**
   * Multiplied as int, then widened to long: 4 hrs is 14,400,000 ms, well under the int limit.
   */
  public static final long ASSUMED_BUFFER_FOR_ACTIVITY = 4 * 60 * 60 * 1000; // = 4 hrs

  public static long BUFFER_FOR_CWH_ACTIVITY_PLUS_REST = 24 * 60 * 60 * 1000; // = 24 hrs

  public static final int ACTIVITY_DISPLAY_PAGE_SIZE = 10;

  public static final long DISTANCE_THRESHOLD_IN_KMS = 350000;

  /** Private constructor of ActivityConstant. Should not have any instance of this class. */
  private ActivityConstant() {}
}
