package com.dortavik.prime.tracking.pilot.common.constants.scorecard;

public final class ElasticSearchConstants {

  /** Scorecard documents older than this many days are purged. */
  public static final int DAYS_TO_EXPIRE = 90;

  private ElasticSearchConstants() {
  }
}
