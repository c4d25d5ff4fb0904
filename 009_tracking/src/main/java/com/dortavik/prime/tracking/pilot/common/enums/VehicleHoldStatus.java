/*
 * Vehicle hold status; ON_HOLD is the single constant declared.
 */
package com.dortavik.prime.tracking.pilot.common.enums;

public enum VehicleHoldStatus {
  ON_HOLD
}
