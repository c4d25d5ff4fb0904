/*
 * Four kinds of handed-over asset: three document kinds and tools.
 */
package com.dortavik.prime.tracking.pilot.common.enums.handover;

public enum VehicleAssetType {
  VEHICLE_DOCUMENT,
  TRIP_DOCUMENT,
  CLIENT_DOCUMENT,
  TOOL
}
