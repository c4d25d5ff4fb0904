/*
 * Six states a pilot's assignment can take, including reassigned and late.
 */
package com.dortavik.prime.tracking.pilot.common.enums.pilot;

public enum PilotActionState {
  REASSIGNED,
  ALLOCATED,
  NOT_ACCEPTED,
  ARRIVED,
  ACCEPTED,
  LATE
}
