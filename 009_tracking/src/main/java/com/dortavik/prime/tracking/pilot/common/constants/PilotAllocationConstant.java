package com.dortavik.prime.tracking.pilot.common.constants;

import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;

public final class PilotAllocationConstant {

  /** Time a pilot needs to acknowledge a duty: one hour. */
  private static final long DUTY_ACKNOWLEDGEMENT_BUFFER = 60 * 60 * 1000L;

  /** Kind of dry run: a pilot moved out of a hub with too many, or into one with too few. */
  public enum DRY_RUN_TYPE {
    EXCESS,
    SHORTAGE
  }

  /**
   * Within this many milliseconds of an activity's expected start its pilot is frozen for
   * matching: the time to acknowledge the duty plus the reporting buffer of the activity.
   */
  public static long matchingFreeezeDeltaForActivity(PilotActivity activity) {
    return DUTY_ACKNOWLEDGEMENT_BUFFER + DutyConstant.getDutyReportingBuffer(
        Boolean.TRUE.equals(activity.isPlacementDryRun()));
  }

  private PilotAllocationConstant() {
  }
}
