/*
 * Duty and activity accept, start and end actions as bare constants with no fields.
 */
package com.dortavik.prime.tracking.pilot.common.enums;

public enum PseActionType {
  DUTY_ACCEPT,
  DUTY_START,
  DUTY_END,
  ACTIVITY_START,
  ACTIVITY_END
}
