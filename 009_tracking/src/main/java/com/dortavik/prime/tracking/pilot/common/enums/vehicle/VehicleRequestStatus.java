/*
 * The six states a vehicle request can be in.
 */
package com.dortavik.prime.tracking.pilot.common.enums.vehicle;

public enum VehicleRequestStatus {
    CREATED, APPROVED, REJECTED, COMPLETED, CANCELLED, STALE
}
