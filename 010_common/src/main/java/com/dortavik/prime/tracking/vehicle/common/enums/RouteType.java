/*
 * Route kinds, each carrying the label getDisplayName returns, e.g. "Round Trip" for ROUND_TRIP.
 */
package com.dortavik.prime.tracking.vehicle.common.enums;

public enum RouteType {
  ONE_WAY_TRIP("One Way Trip"),
  ROUND_TRIP("Round Trip");

  private final String displayName;

  RouteType(String displayName) {
    this.displayName = displayName;
  }

  public String getDisplayName() {
    return displayName;
  }
}
