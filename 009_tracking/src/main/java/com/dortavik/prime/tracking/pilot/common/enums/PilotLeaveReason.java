package com.dortavik.prime.tracking.pilot.common.enums;

/**
 * reason is the sentence form of the name.
 */
public enum PilotLeaveReason {
  PLANNED_LEAVE("Planned leave"),
  UNPLANNED_LEAVE("Unplanned leave"),
  ABSENT("Absent"),
  FORCED_SICK_LEAVE("Forced sick leave");

  private final String reason;

  PilotLeaveReason(String reason) {
    this.reason = reason;
  }

  public String getReason() {
    return reason;
  }
}
