/*
 * Kinds of stop a vehicle can make at a trip node, each ranked by getAccuracy on a 1-to-3 scale.
 */
package com.dortavik.prime.tracking.pilot.common.enums.vehicle;

public enum TripNodeEventType {
    STOPPED_AT_PARKING,
    STOPPED_AT_PITSTOP,
    STOPPED_AT_LOADING_AND_UNLOADING,
    STOPPED_AT_UNLOADING,
    STOPPED_AT_LOADING,
    STOPPED_AT_OTHERS,
    STOPPED_AT_TOUCHING,
    STOPPED_AT_PUNCTURE,
    STOPPED_AT_BREAKDOWN,
    STOPPED_AT_NO_ENTRY,
    STOPPED_AT_NEAR_HUB;

    /**
     * Returns 1 for a combined loading-and-unloading stop, 2 for a loading-only or unloading-only
     * stop, and 3 for the seven grouped kinds below; for example, STOPPED_AT_BREAKDOWN gives 3.
     */
    public int getAccuracy() {
        // Starting at 1 matters: STOPPED_AT_PITSTOP has no case of its own, so it reaches default
        // and keeps this 1.
        int accuracy = 1;
        switch (this) {

            case STOPPED_AT_LOADING_AND_UNLOADING:
                accuracy = 1;
                break;
            case STOPPED_AT_LOADING:
                accuracy = 2;
                break;
            case STOPPED_AT_UNLOADING:
                accuracy = 2;
                break;
            case STOPPED_AT_TOUCHING:
            case STOPPED_AT_OTHERS:
            case STOPPED_AT_NEAR_HUB:
            case STOPPED_AT_BREAKDOWN:
            case STOPPED_AT_PUNCTURE:
            case STOPPED_AT_NO_ENTRY:
            case STOPPED_AT_PARKING:
                accuracy = 3;
                break;
            default:
                break;
        }
        return accuracy;
    }

}
