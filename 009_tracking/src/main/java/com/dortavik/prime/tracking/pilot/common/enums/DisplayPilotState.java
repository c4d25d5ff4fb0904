/*
 * Six pilot states for display, running from rest and leave to double driver.
 */
package com.dortavik.prime.tracking.pilot.common.enums;

public enum DisplayPilotState {
  REST,
  LEAVE,
  RUNNING_ON_TRIP,
  WAITING_AT_NODE,
  PILOT_DRY_RUN,
  DOUBLE_DRIVER
}
