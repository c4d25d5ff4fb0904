package com.dortavik.prime.tracking.pilot.common.enums;

/**
 * displayName is the sentence form of the name.
 */
public enum RestEndpoint {
  VEHICLE_TRACKING("Vehicle tracking"),
  SSO_SERVICE("Sso service");

  private final String displayName;

  RestEndpoint(String displayName) {
    this.displayName = displayName;
  }

  public String getDisplayName() {
    return displayName;
  }
}
