/*
 * Holds three fixed marker label strings as public constants for other code to reference.
 */
package com.dortavik.prime.tracking.pilot.common.constants;

public class MarkerConstants {

  public static final String PRIORITY_CLIENT_MARKER = "PRIORITY CLIENT";

  public static final String PRIORITY_CLIENT_MATCHING_MARKER = "PRIORITY CLIENT MATCHING";

  public static final String AUTO_CHECK_IN_MARKER = "AUTO CHECK-IN ANALYSIS";

  /**
   * Private so the class is never instantiated and serves only as a holder of constants.
   */
  private MarkerConstants() {
  }
}
