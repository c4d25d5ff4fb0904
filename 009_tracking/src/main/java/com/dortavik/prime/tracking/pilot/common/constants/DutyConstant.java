package com.dortavik.prime.tracking.pilot.common.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Fixed values of duty planning. Only the indiscipline reason is stated by the code (the deletion
 * reason text); the buffers and rest tables are plain values chosen when the class was rebuilt.
 */
public final class DutyConstant {

  /** Activity comments that mark a pilot indiscipline (matched as substrings). */
  public static final List<String> PILOT_INDISCIPLINE_COMMENT = Collections.unmodifiableList(
      Collections.singletonList("Pilot Indiscipline ( Refused/Not reported/Absent)"));

  /** Hours of rest after a duty, by 12-hour steps of duty length: <12h, <24h, <36h, <48h, more. */
  public static final List<Integer> dutyToRestMap = Collections.unmodifiableList(
      Arrays.asList(8, 10, 12, 16, 24));

  /**
   * Minutes of rest away from home after an activity: short trip, long (over 335 km), very long
   * (over 10 hours driving).
   */
  public static final List<Integer> activityToAwayRestMap = Collections.unmodifiableList(
      Arrays.asList(120, 240, 480));

  private static final long DUTY_REPORTING_BUFFER = 60 * 60 * 1000L;
  private static final long PLACEMENT_DRY_RUN_REPORTING_BUFFER = 30 * 60 * 1000L;
  private static final long PRE_INSPECTION_BUFFER_FOR_AWAY_PILOT = 30 * 60 * 1000L;
  private static final long PLACEMENT_DRY_RUN_PRE_INSPECTION_BUFFER = 15 * 60 * 1000L;

  /**
   * How long before an activity's start the pilot reports, in milliseconds: one hour, half an hour
   * for a placement dry run.
   */
  public static Long getDutyReportingBuffer(boolean isPlacementDryRun) {
    return isPlacementDryRun ? PLACEMENT_DRY_RUN_REPORTING_BUFFER : DUTY_REPORTING_BUFFER;
  }

  /**
   * Time a pilot already away from home needs before the start (vehicle inspection), in
   * milliseconds: 30 minutes, 15 for a placement dry run.
   */
  public static Long getPreInspectionBufferForAwayPilot(boolean isPlacementDryRun) {
    return isPlacementDryRun ? PLACEMENT_DRY_RUN_PRE_INSPECTION_BUFFER
        : PRE_INSPECTION_BUFFER_FOR_AWAY_PILOT;
  }

  private DutyConstant() {
  }
}
