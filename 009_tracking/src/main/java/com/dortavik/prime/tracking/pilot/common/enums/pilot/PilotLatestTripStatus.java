package com.dortavik.prime.tracking.pilot.common.enums.pilot;

/**
 * Summary of a pilot's latest trips, including the overlapping running-plus-planned case.
 */
public enum PilotLatestTripStatus {
  RUNNING,
  PLANNED,

  /** Pilot has one running and one planned Trips at the same time. */
  RUNNING_AND_PLANNED,

  COMPLETED
}
