/*
 * Lists the states a pilot can be in: rest, a duty sent and accepted, waiting at a node, vehicle
 * assigned, running, and leave. Each constant carries two flags telling whether a pilot in that
 * state can be assigned at the home node or at an away node. asPilotDerivedState maps each
 * constant onto a PilotDerivedState value.
 */
package com.dortavik.prime.tracking.common.enums;

import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDerivedState;

public enum PilotState {

  // Idle state
  REST(false, false),

  /**
   * Arguments are (home node, away node). The two duty states are assignable only at the home
   * node, WAITING_AT_NODE at both, RUNNING only at an away node, and the rest at neither.
   */
  DUTY_SENT(true, false),
  DUTY_ACCEPTED(true, false),

  WAITING_AT_NODE(true, true),
  VEHICLE_ASSIGNED(false, false),
  RUNNING(false, true),

  LEAVE(false, false);

  private final boolean assignableAtHomeNode;
  private final boolean assignableAtAwayNode;

  /**
   * Check if the Pilot is assignable at homeNode
   */
  public boolean isAssignableAtHomeNode() {
    return assignableAtHomeNode;
  }

  /**
   * Check if the Pilot is assignable at awayNode
   */
  public boolean isAssignableAtAwayNode() {
    return assignableAtAwayNode;
  }

  PilotState(final boolean assignableAtHomeNode, final boolean assignableAtAwayNode) {
    this.assignableAtHomeNode = assignableAtHomeNode;
    this.assignableAtAwayNode = assignableAtAwayNode;
  }

  /**
   * Convert pilotState to derived pilotState
   */
  public static PilotDerivedState asPilotDerivedState(PilotState pilotState) {
    // Each constant maps to one derived state, mostly by the same name, for example DUTY_SENT to
    // PENDING and WAITING_AT_NODE to AT_PITSTOP. A null pilotState makes this switch throw a
    // NullPointerException.
    switch (pilotState) {
      case REST:
        return PilotDerivedState.REST;
      case DUTY_SENT:
        return PilotDerivedState.PENDING;
      case DUTY_ACCEPTED:
        return PilotDerivedState.ACCEPTED;
      case WAITING_AT_NODE:
        return PilotDerivedState.AT_PITSTOP;
      case VEHICLE_ASSIGNED:
        return PilotDerivedState.VEHICLE_ASSIGNED;
      case RUNNING:
        return PilotDerivedState.RUNNING_ON_TRIP;
      case LEAVE:
        return PilotDerivedState.LEAVE;
      default:
        // Not reached for the constants listed, since each has its own case; a constant added
        // without a case would map to null.
        return null;
    }
  }
}
