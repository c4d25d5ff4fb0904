/*
 * Fixed set of two charge kinds, per unit or flat, for typing charges.
 */
package com.dortavik.prime.tracking.pilot.common.enums.vehicletracking;

public enum ChargeType {
  PER_UNIT,
  FLAT
}
