/*
 * Lifecycle stage of a pilot-vehicle mapping: planned, in progress, completed.
 */
package com.dortavik.prime.tracking.pilot.common.enums.pilot;

public enum PilotVehicleMappingStatus {
  PLANNED,
  IN_PROGRESS,
  COMPLETED
}
