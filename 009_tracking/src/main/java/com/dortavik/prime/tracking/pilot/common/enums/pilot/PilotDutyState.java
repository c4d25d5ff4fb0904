/*
 * Holds a duty's lifecycle stage and maps it, together with an activity status and two flags, to a
 * PilotDerivedState. The public method decides on the duty stage; only IN_PROGRESS goes on to the
 * private helper, which decides on the activity status and the waiting flag.
 */
package com.dortavik.prime.tracking.pilot.common.enums.pilot;

import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;

public enum PilotDutyState {
  PLANNED,
  IN_PROGRESS,
  COMPLETED;

  /**
   * A null dutyState makes the switch throw NullPointerException.
   */
  public static PilotDerivedState getPilotDerivedState(
      final PilotDutyState dutyState,
      final Boolean isWaitingAtNode,
      final ActivityStatus activityStatus,
      final Boolean dutyConfirmed) {

    switch (dutyState) {
      case PLANNED:
        // A null or false dutyConfirmed counts as unconfirmed, so the result is PENDING.
        if (Boolean.TRUE.equals(dutyConfirmed)) {
          return PilotDerivedState.ACCEPTED;
        }
        return PilotDerivedState.PENDING;
      case IN_PROGRESS:
        return getPilotDerivedStateForInProgressDutyUsingActivityStatus(
            activityStatus, isWaitingAtNode);
      case COMPLETED:
        return PilotDerivedState.COMPLETED;
      // Handles any constant not matched above.
      default:
        return PilotDerivedState.PENDING;
    }
  }

  private static PilotDerivedState getPilotDerivedStateForInProgressDutyUsingActivityStatus(
      final ActivityStatus activityStatus, final Boolean isWaitingAtNode) {
    // Switching on a null activityStatus throws NullPointerException, so IN_PROGRESS duties need a
    // non-null status.
    switch (activityStatus) {
      case PLANNED:
        // A null isWaitingAtNode is treated like false, giving ACCEPTED.
        if (Boolean.TRUE.equals(isWaitingAtNode)) {
          return PilotDerivedState.AT_PITSTOP;
        }
        return PilotDerivedState.ACCEPTED;
      case IN_PROGRESS:
        return PilotDerivedState.RUNNING_ON_TRIP;
      case COMPLETED:
        return PilotDerivedState.COMPLETED;
      // MISSED and DELETED activities reach this branch and yield AT_PITSTOP.
      default:
        return PilotDerivedState.AT_PITSTOP;
    }
  }
}
