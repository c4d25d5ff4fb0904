/*
 * A fleet owner either accepts or rejects a trip.
 */
package com.dortavik.prime.tracking.pilot.common.enums;

public enum FleetOwnerTripActionType {
  ACCEPT_TRIP,
  REJECT_TRIP
}
