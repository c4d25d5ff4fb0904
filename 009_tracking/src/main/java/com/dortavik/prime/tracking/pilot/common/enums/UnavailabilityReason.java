package com.dortavik.prime.tracking.pilot.common.enums;

/**
 * reason is the sentence form of the name.
 */
public enum UnavailabilityReason {
  ALLOCATED_TRIP_REJECTION("Allocated trip rejection");

  private final String reason;

  UnavailabilityReason(String reason) {
    this.reason = reason;
  }

  public String getReason() {
    return reason;
  }
}
