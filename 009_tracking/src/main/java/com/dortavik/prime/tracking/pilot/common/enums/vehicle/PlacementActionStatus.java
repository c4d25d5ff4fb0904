/*
 * Placement outcomes, each holding a final display representation that getRepresentation returns.
 */
package com.dortavik.prime.tracking.pilot.common.enums.vehicle;

public enum PlacementActionStatus {
    PLACEMENT_FAILURE("Placement failure"), LIKELY_PLACEMENT_FAILURE("Likely placement failure"), DELAYED_PLACEMENT("Delayed placement"),
    /**
     * NO_ACTION carries an empty representation rather than null, so getRepresentation never
     * returns null for any constant.
     */
    PLACED("Placed"), NO_ACTION("");
    private final String representation;

    PlacementActionStatus(final String representation) {
        this.representation = representation;
    }

    public String getRepresentation() {
        return this.representation;
    }
}
