/*
 * Three responses to a trip: accept, pending confirmation, or reject.
 */
package com.dortavik.prime.tracking.pilot.common.enums.pilot;

public enum PilotTripAction {
  ACCEPT,
  PENDING_FOR_CONFIRMATION,
  REJECT
}
