/*
 * Activity lifecycle states, from planned through completed, plus missed and deleted.
 */
package com.dortavik.prime.tracking.pilot.common.enums.pilot.activity;

import java.util.Arrays;
import java.util.List;

public enum ActivityStatus {
  PLANNED,
  IN_PROGRESS,
  COMPLETED,
  MISSED,
  DELETED
  ;

  /**
   * Counts only PLANNED and IN_PROGRESS as unfinished, so MISSED and DELETED are excluded too.
   */
  public static List<ActivityStatus> yetToCompleteStatusList() {
    return Arrays.asList(PLANNED, IN_PROGRESS);
  }
}
