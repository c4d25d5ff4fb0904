/*
 * Holds the sub-reason string that marks an automatic rejection.
 */
package com.dortavik.prime.tracking.pilot.common.constants;

public final class ReasonConstants {

  public static final String AUTO_REJECTION_SUB_REASON = "AUTO_REJECTION";

  private ReasonConstants() {
  }
}
