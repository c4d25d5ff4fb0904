/*
 * Four handover pairings, combining PSE and pilot parties on either side.
 */
package com.dortavik.prime.tracking.pilot.common.enums.handover;

public enum VehicleAssetHandoverType {
  PSE_PILOT,
  PILOT_PILOT,
  PILOT_PSE,
  PSE_PSE
}
