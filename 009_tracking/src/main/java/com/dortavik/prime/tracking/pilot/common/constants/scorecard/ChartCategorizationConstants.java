package com.dortavik.prime.tracking.pilot.common.constants.scorecard;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Bars of the scorecard charts. Each label list lines up with the data its chart builds. The PSWT
 * buckets were chosen when the class was rebuilt.
 */
public class ChartCategorizationConstants {

  /** Client types, as stored in the journey index. */
  public static final List<String> CLIENT_TYPE_CATEGORIES = Collections.unmodifiableList(
      Arrays.asList("COLD", "DRY"));

  /** Pilot roles; "DD" stands for DOUBLE_DRIVER. */
  public static final List<String> PILOT_ROLES = Collections.unmodifiableList(
      Arrays.asList("PRIMARY", "DD"));

  /** Upper bounds of pitstop waiting time buckets, in milliseconds. */
  public static final List<Long> PSWT_CATEGORIES = Collections.unmodifiableList(Arrays.asList(
      15 * 60 * 1000L, 30 * 60 * 1000L, 60 * 60 * 1000L, 120 * 60 * 1000L, Long.MAX_VALUE));

  /** One label per PSWT_CATEGORIES bucket. */
  public static final List<String> AVG_PSWT_LABELS = Collections.unmodifiableList(Arrays.asList(
      "0-15", "15-30", "30-60", "60-120", "120+"));

  /** Tickets acted on within the limit, after it, and not acted on. */
  public static final List<String> TAT_LABELS = Collections.unmodifiableList(Arrays.asList(
      "Within TAT", "Beyond TAT", "No action"));

  private ChartCategorizationConstants() {
  }
}
