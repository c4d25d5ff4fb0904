/*
 * Fueling state of a trip: pending, fueled or skipped.
 */
package com.dortavik.prime.tracking.vehicle.common.enums;

public enum TripFuelingStatus {
    PENDING,
    FUELED,
    SKIPPED
}
