/*
 * Unavailability errors: vehicle on trip, unavailability missing, or unavailability already
 * existing.
 */
package com.dortavik.prime.tracking.pilot.common.enums.app;

public enum UnavailabilityError {
  VEHICLE_ON_TRIP,
  UNAVAILABILITY_DOES_NOT_EXIST,
  UNAVAILABILITY_ALREADY_EXIST
}
