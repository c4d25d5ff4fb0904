/*
 * Run kinds: two dry-run variants, with or without vehicle, and TRIP.
 */
package com.dortavik.prime.tracking.pilot.common.enums;

public enum RunType {
  DRY_RUN_WITHOUT_VEHICLE,
  DRY_RUN,
  TRIP
}
