/*
 * Six sources that can trigger a history entry, from the pilot app to an IVRS call.
 */
package com.dortavik.prime.tracking.pilot.common.enums;

public enum HistoryTriggerSource {
  PILOT_APP,
  PSE,
  SYSTEM,
  VEHICLE,
  IVRS_CALL,
  PILOT_APP_GPS
}
