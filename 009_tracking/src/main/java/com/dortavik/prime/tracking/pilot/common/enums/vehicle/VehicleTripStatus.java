/*
 * How a trip's timing compares with plan, each value carrying a display name that getEnumByName
 * maps back to its constant.
 */
package com.dortavik.prime.tracking.pilot.common.enums.vehicle;

public enum VehicleTripStatus {
    ON_TIME("On Time"), DELAYED("Delayed"), EARLY("Early");

    private String name;

    private VehicleTripStatus(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Matches case-insensitively, so "on time" and "ON TIME" both give ON_TIME; null, empty or
     * unmatched text gives null instead of throwing as valueOf would.
     */
    public static VehicleTripStatus getEnumByName(String name) {
        if(name == null || name.isEmpty()) {
            return null;
        }

        if(name.equalsIgnoreCase(ON_TIME.getName())) {
            return ON_TIME;
        }
        else if(name.equalsIgnoreCase(EARLY.getName())) {
            return EARLY;
        }
        else if(name.equalsIgnoreCase(DELAYED.getName())) {
            return DELAYED;
        }
        else {
            return null;
        }
    }

}
