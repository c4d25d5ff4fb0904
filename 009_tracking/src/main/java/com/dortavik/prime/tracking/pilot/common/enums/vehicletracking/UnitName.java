/*
 * Fixed set of five unit names, from box and carton through ton and day.
 */
package com.dortavik.prime.tracking.pilot.common.enums.vehicletracking;

public enum UnitName {
  BOX,
  CARTON,
  BUNDLE,
  TON,
  DAY
}
