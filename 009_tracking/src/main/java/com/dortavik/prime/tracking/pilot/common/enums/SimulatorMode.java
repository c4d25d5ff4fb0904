/*
 * Modes HIRING, SIMULATOR, POST_LIVE_ALLOCATION and LIVE_ALLOCATION as bare constants without
 * fields.
 */
package com.dortavik.prime.tracking.pilot.common.enums;

public enum SimulatorMode {
  HIRING,
  SIMULATOR,
  POST_LIVE_ALLOCATION,
  LIVE_ALLOCATION
}
