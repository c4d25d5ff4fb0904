/*
 * Three handover states: initiated, completed or in conflict.
 */
package com.dortavik.prime.tracking.pilot.common.enums.handover;

public enum VehicleAssetHandoverStatus {
  INITIATED, COMPLETED, CONFLICT
}
