/*
 * Two trip directions; SimulatedLineHaulTrip stores them by name, so renaming a constant breaks
 * stored rows.
 */
package com.dortavik.prime.tracking.vehicle.common.enums.simulation;

public enum TripDirection {

  FORWARD,
  BACKWARD;
}
