/*
 * Five event message kinds, running from handover to duty end.
 */
package com.dortavik.prime.tracking.pilot.common.enums;

public enum MessageType {
  HANDOVER_EVENT,
  PILOT_TRACKING_ALERT_EVENT,
  DUTY_ACCEPT_EVENT,
  ACTIVITY_START_CASHLESS_EVENT,
  DUTY_END_EVENT
}
