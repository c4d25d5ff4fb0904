/*
 * Beat extension categories as five bare constants without fields.
 */
package com.dortavik.prime.tracking.pilot.common.enums.payout;

public enum BeatExtensionCategorization {
  CWH_TRIP,
  DRY_RUNS_WITH_VEHICLE,
  DRY_RUNS_WITHOUT_VEHICLE,
  MIRROR_PS,
  TRANSIT_TRIP
}
