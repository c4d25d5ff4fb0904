/*
 * Five node parameter names, from adjacent hubs to last-hub skip kilometres.
 */
package com.dortavik.prime.tracking.pilot.common.enums;

public enum NodeParamName {
  ADJACENT_HUBS,
  NEAREST_REAL_HUB,
  PILOT_COUNT,
  FIRST_PITSTOP_MIN_TAT_FOR_EXCLUSION_IN_MILLIS,
  LAST_HUB_SKIP_KM
}
