package com.dortavik.prime.tracking.pilot.common.enums.pilot;

/** Non exhaustive list of pilot states derived from / related to a duty. */
public enum PilotDerivedState {
  /**
   * Also the fallback from PilotDutyState for unconfirmed or unmatched duties.
   */
  PENDING,
  ACCEPTED,
  DECLINED,
  AT_PITSTOP,
  RUNNING_ON_TRIP,
  COMPLETED,
  REST,
  VEHICLE_ASSIGNED,
  LEAVE
}
