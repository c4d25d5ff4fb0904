/*
 * Twelve top-level reasons a placement can be revised, with OTHERS as the catch-all value.
 */
package com.dortavik.prime.tracking.pilot.common.enums.vehicle;

public enum PlacementRevisionPrimaryReason {
    MAINTENANCE_ISSUE, VEHICLE_NOT_UNLOADED, VEHICLE_RUNNING_ON_PREVIOUS_TRIP, VEHICLE_NOT_AVAILABLE_AT_LOCATION,
    DOCUMENT_LOST, DOCUMENT_EXPIRE, NO_ENTRY_TIME, CLIENT_REQUIREMENT, SHORT_INDENT_NOTICE, OTHERS, PLACEMENT_ASSURANCE_FAILURE, BTRF_PLACEMENT_TIME_UPDATE
}
