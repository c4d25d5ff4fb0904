/*
 * Delivery states a WhatsApp notification is tracked through.
 */
package com.dortavik.prime.tracking.common.enums;

public enum WhatsappNotificationTrackEnum {
  SENT,
  DELIVERED,
  READ,
  FAILED
}
