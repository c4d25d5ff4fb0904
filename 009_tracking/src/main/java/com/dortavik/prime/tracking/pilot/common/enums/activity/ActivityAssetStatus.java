/*
 * Which assets were given for an activity: none, trip advance, vehicle assets or both.
 */
package com.dortavik.prime.tracking.pilot.common.enums.activity;

public enum ActivityAssetStatus {
  NO_ASSETS,
  TRIP_ADVANCE_AND_VEHICLE_ASSETS_GIVEN,
  VEHICLE_ASSETS_GIVEN,
  TRIP_ADVANCE_GIVEN
}
