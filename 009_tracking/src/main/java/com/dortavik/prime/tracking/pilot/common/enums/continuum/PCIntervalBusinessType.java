/*
 * Ten plain interval business categories ending with UNKNOWN; the constants carry no data.
 */
package com.dortavik.prime.tracking.pilot.common.enums.continuum;

public enum PCIntervalBusinessType {
  ALLOCATED_REST,
  PENALTY,
  DNG,
  WAIT_HOME_PS,
  DRIVING_TIME,
  WAIT_AT_AWAY_PS,
  UNAVAILABILITY,
  INACTIVE,
  CWH_DETENTION,
  UNKNOWN;
}
