/*
 * State of a PAS alert: open, or closed once handled.
 */
package com.dortavik.prime.tracking.vehicle.common.enums.events;

public enum PASAlertStatus {
    OPEN,
    CLOSED
}
