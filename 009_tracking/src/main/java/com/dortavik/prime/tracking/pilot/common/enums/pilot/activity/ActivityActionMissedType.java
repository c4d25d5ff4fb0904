/*
 * Four kinds of missed action: activity start, activity end, CWH reached, CWH left.
 */
package com.dortavik.prime.tracking.pilot.common.enums.pilot.activity;

public enum ActivityActionMissedType {
  MISSED_ACTIVITY_START,
  MISSED_ACTIVITY_END,
  MISSED_CWH_REACHED,
  MISSED_CWH_LEFT
}
