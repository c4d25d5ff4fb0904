/*
 * The two kinds of scheduled vehicle event: FUEL_ALGO and PROCESS_TRIPS.
 */
package com.dortavik.prime.tracking.pilot.common.enums.vehicle;

public enum VehicleEventScheduleType {
    FUEL_ALGO, PROCESS_TRIPS
}
