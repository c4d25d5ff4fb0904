package com.dortavik.prime.tracking.pilot.common.enums.planning;

public enum TripStatus {
  CLOSED,
  RUNNING,
  PLACED,
  PLANNED,
  UNPLANNED
}
