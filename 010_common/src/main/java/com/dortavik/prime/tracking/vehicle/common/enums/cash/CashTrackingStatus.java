/*
 * State of a cash tracking record: open or closed.
 */
package com.dortavik.prime.tracking.vehicle.common.enums.cash;

public enum CashTrackingStatus {
    OPEN,
    CLOSED
}
