/*
 * Three performance bands, declared in rising order LOW, MEDIUM, HIGH.
 */
package com.dortavik.prime.tracking.pilot.common.enums.scorecard;

public enum PerformanceBand {
  LOW,
  MEDIUM,
  HIGH
}
