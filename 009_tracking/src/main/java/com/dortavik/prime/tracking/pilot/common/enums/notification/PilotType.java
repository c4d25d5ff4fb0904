/*
 * Pilot types; BOTH is its own constant, not a combination of the others.
 */
package com.dortavik.prime.tracking.pilot.common.enums.notification;

public enum PilotType {
  RELAY_PILOT,
  PRIMARY_PILOT,
  BOTH
}
