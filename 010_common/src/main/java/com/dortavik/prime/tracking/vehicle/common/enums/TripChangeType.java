/*
 * What was changed on a trip: vehicle, route, placement time.
 */
package com.dortavik.prime.tracking.vehicle.common.enums;

public enum TripChangeType {
    VEHICLE,
    ROUTE,
    PLACEMENT_TIME
}
