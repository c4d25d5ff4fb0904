/*
 * What to do with a fuel-tracking record: insert, replace, skip.
 */
package com.dortavik.prime.tracking.vehicle.common.enums.FuelTracking;

public enum ActionType {
    INSERT,
    REPLACE,
    SKIP
}
