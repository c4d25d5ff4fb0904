/*
 * Names the stages of a vehicle's journey and derives a stage from an event type string by
 * case-insensitive substring match.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.vehicletracking;

import org.springframework.util.StringUtils;

public enum VehiclePosition {
  ORIGIN,
  TOUCHPOINT,
  ENROUTE,
  DESTINATION;

  public static VehiclePosition getVehiclePostitionBasedOnRunningStatus(String eventType) {
    if (StringUtils.isEmpty(eventType)) {
      return null;
    }
    // This check must run before the LOADING check, since "UNLOADING" contains "LOADING"; an event
    // with UNLOADING in it yields DESTINATION, not ORIGIN.
    if (eventType.toUpperCase().contains("UNLOADING")) {
      return DESTINATION;
    }
    if (eventType.toUpperCase().contains("LOADING")) {
      return ORIGIN;
    }
    if (eventType.toUpperCase().contains("TOUCHING")) {
      return TOUCHPOINT;
    }
    // Unmatched or empty input gives null, and ENROUTE is never returned here.
    return null;
  }
}
