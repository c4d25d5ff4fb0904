/*
 * Reason categories; only AUTO_PILOT_TRIP_REJECTION is declared, so values() has one element.
 */
package com.dortavik.prime.tracking.pilot.common.enums;

public enum ReasonCategory {
  AUTO_PILOT_TRIP_REJECTION
}
