/*
 * Three roles a pilot can hold: primary, double driver or dry run.
 */
package com.dortavik.prime.tracking.pilot.common.enums.pilot;

public enum PilotRole {
  PRIMARY,
  DOUBLE_DRIVER,
  DRY_RUN
}
