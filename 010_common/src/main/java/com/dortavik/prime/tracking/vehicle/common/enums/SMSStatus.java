/*
 * Delivery state of an SMS: pending, sent or failed.
 */
package com.dortavik.prime.tracking.vehicle.common.enums;

public enum SMSStatus {
    PENDING,
    SENT,
    FAILED
}
