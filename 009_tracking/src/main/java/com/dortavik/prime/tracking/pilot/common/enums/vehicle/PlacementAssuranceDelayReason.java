/*
 * Fourteen causes a placement-assurance delay can be put down to, covering hub dispatch, route,
 * vehicle, pilot, client, document and tech issues.
 */
package com.dortavik.prime.tracking.pilot.common.enums.vehicle;

public enum PlacementAssuranceDelayReason {

    DISPATCHED_LATE_FROM_HUB, EN_ROUTE_DELAY, VEHICLE_NOT_AVAILABLE_AT_LOCATION, PLANNING_ERROR, AUTO_ALLOCATED_PILOT_NOT_REPORTED,
    PILOT_AUTO_ALLOCATION_NOT_DONE, VEHICLE_ON_ROUND_TRIP, NO_ENTRY, MAINTENANCE_PI, CLIENT_RELATED, VEHICLE_DOCUMENT_ISSUE, PITSTOP_ISSUE,
    TECH_ISSUE, PILOT_NOT_AVAILABLE
}
