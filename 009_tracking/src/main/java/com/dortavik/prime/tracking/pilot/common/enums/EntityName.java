/*
 * Two entity kinds are named here: HUB and PILOT.
 */
package com.dortavik.prime.tracking.pilot.common.enums;

public enum EntityName {
  HUB,
  PILOT
}
