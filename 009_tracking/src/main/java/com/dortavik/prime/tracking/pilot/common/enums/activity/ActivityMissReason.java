/*
 * Reasons an activity was missed; OTHERS is declared first, so its ordinal is 0.
 */
package com.dortavik.prime.tracking.pilot.common.enums.activity;

public enum ActivityMissReason {
  OTHERS,
  LINEHAUL_TRIP_ROUTE_CHANGE,
  VEHICLE_NUMBER_CHANGED,
  LINEHAUL_TRIP_DELETED,
  BREACH,
  VEHICLE_HOLD_AT_PS,
  TRACKING_CHANGED_ON_DUTY_START
}
