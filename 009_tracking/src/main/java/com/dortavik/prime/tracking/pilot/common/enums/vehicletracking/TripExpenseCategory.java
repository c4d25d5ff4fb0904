/*
 * Fixed set of three trip expense categories, separating current-trip, next-trip and emergency
 * spending.
 */
package com.dortavik.prime.tracking.pilot.common.enums.vehicletracking;

public enum  TripExpenseCategory {
  CURRENT_TRIP,
  NEXT_TRIP,
  EMERGENCY
}
