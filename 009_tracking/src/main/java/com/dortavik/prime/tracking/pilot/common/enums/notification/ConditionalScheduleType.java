/*
 * Schedule kinds REPEAT, ONE_TIME and NOW as bare constants.
 */
package com.dortavik.prime.tracking.pilot.common.enums.notification;

public enum ConditionalScheduleType {
  REPEAT,
  ONE_TIME,
  NOW
}
