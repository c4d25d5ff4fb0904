/*
 * Trip action kinds as bare constants; valueOf rejects any other name with
 * IllegalArgumentException.
 */
package com.dortavik.prime.tracking.pilot.common.enums;

public enum PilotTripActionType {
  ACCEPT_TRIP,
  REJECT_TRIP,
  LEFT_CWH,
  REACHED_CWH
}
