/*
 * Eight reasons a duty is deleted, such as pilot reset, leave start or inactivity.
 */
package com.dortavik.prime.tracking.pilot.common.enums;

public enum DutyDeletionReason {
  DUTY_OUT_MARKED_WITHOUT_ACTIVITY,
  PILOT_RESET,
  NOT_ACCEPTED,
  NOT_REPORTED,
  LEAVE_START,
  REPORTING_TIME_IN_LEAVE,
  NO_ACTIVITY_ON_DUTY_ACCEPT,
  PILOT_INACTIVE
}
