/*
 * Three leave states: rejected, pending or approved.
 */
package com.dortavik.prime.tracking.pilot.common.enums;

public enum LeaveStatus {
  REJECTED,
  PENDING,
  APPROVED
}
