/*
 * Lists three kinds of vehicle duty: dry runs, post-trip dry runs and maintenance trips.
 */
package com.dortavik.prime.tracking.pilot.common.enums;

public enum VehicleDutyType {
  DRYRUN,
  POST_TRIP_DRYRUN,
  MAINTENANCE_TRIP
}
