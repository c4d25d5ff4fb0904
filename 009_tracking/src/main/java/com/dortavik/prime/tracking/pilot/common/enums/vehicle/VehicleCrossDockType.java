/*
 * Cause of a vehicle cross-dock: accident, breakdown or others.
 */
package com.dortavik.prime.tracking.pilot.common.enums.vehicle;

public enum VehicleCrossDockType {
    ACCIDENT, OTHERS, BREAKDOWN
}
