/*
 * Fixed set of three non-trip states, from planned through running to closed.
 */
package com.dortavik.prime.tracking.pilot.common.enums.vehicletracking;

public enum  NonTripStatus {
  PLANNED,
  RUNNING,
  CLOSED
}
