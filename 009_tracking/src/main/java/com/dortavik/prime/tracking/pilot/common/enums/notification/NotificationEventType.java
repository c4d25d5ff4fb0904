/*
 * Notification event types; SCHEDULED is the only constant declared here.
 */
package com.dortavik.prime.tracking.pilot.common.enums.notification;

public enum NotificationEventType {
  SCHEDULED
}
