/*
 * Classifies a fuel sensor's state, pairing each value with a display label and a flag saying
 * whether that state counts as working.
 */
package com.dortavik.prime.tracking.pilot.common.enums.vehicle;

public enum FuelSensorStatus {

    /**
     * Four states count as working (insufficient data, fluctuating, not calibrated, working); the
     * other five do not.
     */
    NOT_INSTALLED("Not Installed", false), INSUFFICIENT_DATA_TO_CLASSIFY("Insufficient Data To Classify", true),
    FLUCTUATING("Fluctuating", true), ZERO_DROPPING("Zero Dropping", false), NULL_DROPPING("Null Dropping", false),
    SINGLE_SENSORED("Single Sensored", false), NOT_CALIBRATED("Not Calibrated", true), WORKING("Working", true),
    NOT_WORKING("Not Working", false);

    private String displayName;
    private Boolean workingStatus;

    FuelSensorStatus(String displayName, Boolean isWorking) {
        this.displayName = displayName;
        this.workingStatus = isWorking;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * Returns a boxed Boolean, though every constant is built with a non-null value.
     */
    public Boolean isWorking() {
        return this.workingStatus;
    }
}
