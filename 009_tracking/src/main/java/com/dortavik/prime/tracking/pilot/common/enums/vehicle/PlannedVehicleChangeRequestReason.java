/*
 * Reasons for asking to change a planned vehicle, each holding a display representation that
 * getRepresentation returns; the field is final, so the text never changes.
 */
package com.dortavik.prime.tracking.pilot.common.enums.vehicle;

public enum PlannedVehicleChangeRequestReason {
    NOT_AVAILABLE("Not available"), SENT_FOR_MAINTENANCE("Sent for maintenance"), ON_PREVIOUS_TRIP("On previous trip");

    private final String representation;

    PlannedVehicleChangeRequestReason(final String representation) {
        this.representation = representation;
    }

    public String getRepresentation() {
        return this.representation;
    }
}
