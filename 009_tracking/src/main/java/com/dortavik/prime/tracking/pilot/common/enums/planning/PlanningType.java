/*
 * Splits planning into trip and non-trip kinds.
 */
package com.dortavik.prime.tracking.pilot.common.enums.planning;

public enum PlanningType {

  TRIP,
  NONTRIP,
}
