/*
 * State of an alert: open, or closed once handled.
 */
package com.dortavik.prime.tracking.vehicle.common.enums;

public enum AlertStatus {
    OPEN,
    CLOSED
}
