/*
 * Notification states; ordinal() gives FAILED 0 and QUEUED 4, following declaration order only.
 */
package com.dortavik.prime.tracking.pilot.common.enums.notification;

public enum NotificationStatusType {
  FAILED,
  SENT,
  DELIVERED,
  OPENED,
  QUEUED
}
