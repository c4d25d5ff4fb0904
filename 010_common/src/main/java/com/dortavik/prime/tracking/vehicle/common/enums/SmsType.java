/*
 * Kinds of SMS sent: trip start, payment hold, detention.
 */
package com.dortavik.prime.tracking.vehicle.common.enums;

public enum SmsType {
    TRIP_START,
    PAYMENT_HOLD,
    DETENTION
}
