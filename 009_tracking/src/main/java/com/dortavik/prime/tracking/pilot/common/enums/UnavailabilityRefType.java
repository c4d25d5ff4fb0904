/*
 * Says whether an unavailability refers to a VEHICLE or a PILOT.
 */
package com.dortavik.prime.tracking.pilot.common.enums;

public enum UnavailabilityRefType {
  VEHICLE,
  PILOT
}
