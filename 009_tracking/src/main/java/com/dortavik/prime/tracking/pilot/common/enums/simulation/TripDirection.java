/*
 * Direction of travel on a trip: forward or backward.
 */
package com.dortavik.prime.tracking.pilot.common.enums.simulation;

public enum TripDirection {
  FORWARD,
  BACKWARD
}
