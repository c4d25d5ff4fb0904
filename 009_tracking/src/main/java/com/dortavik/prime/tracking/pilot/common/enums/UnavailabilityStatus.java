/*
 * Unavailability states PENDING, APPROVED and REJECTED as bare constants with no data.
 */
package com.dortavik.prime.tracking.pilot.common.enums;

public enum UnavailabilityStatus {
  PENDING,
  APPROVED,
  REJECTED
}
