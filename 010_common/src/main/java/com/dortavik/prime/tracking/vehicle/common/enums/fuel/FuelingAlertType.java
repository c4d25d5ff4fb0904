/*
 * Fueling alert kinds: a missed fueling or low fuel.
 */
package com.dortavik.prime.tracking.vehicle.common.enums.fuel;

public enum FuelingAlertType {
    MISSED_FUELING,
    LOW_FUEL
}
