package com.dortavik.prime.tracking.pilot.common.constants;

import org.joda.time.DateTimeZone;

public final class ChronosConstants {

  /** India Standard Time, the zone of every business date here. */
  public static final DateTimeZone IST = DateTimeZone.forID("Asia/Kolkata");

  private ChronosConstants() {
  }
}
