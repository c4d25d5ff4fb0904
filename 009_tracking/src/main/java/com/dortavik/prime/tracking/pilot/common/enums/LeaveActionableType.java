/*
 * Three leave actions: withdraw, absent and update.
 */
package com.dortavik.prime.tracking.pilot.common.enums;

public enum LeaveActionableType {
  WITHDRAW_ACTION,
  ABSENT_ACTION,
  UPDATE_ACTION
}
