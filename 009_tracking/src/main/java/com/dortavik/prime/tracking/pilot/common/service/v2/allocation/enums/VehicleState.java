/*
 * Two-value marker for whether a vehicle is assigned or unassigned.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.allocation.enums;

public enum VehicleState {
  ASSIGNED, UNASSIGNED
}
