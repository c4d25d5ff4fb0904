/*
 * State of a fueling alert: open, or closed once handled.
 */
package com.dortavik.prime.tracking.vehicle.common.enums.fuel;

public enum FuelingAlertStatus {
    OPEN,
    CLOSED
}
