/*
 * Kinds of alert raised on a trip, including temperature.
 */
package com.dortavik.prime.tracking.vehicle.common.enums;

public enum TripAlertType {
    STOPPAGE,
    ROUTE_DETOUR,
    PLACEMENT_DELAY,
    TOUCHING_MISSED,
    TEMPERATURE
}
