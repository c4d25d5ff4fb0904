/*
 * Names three fueling states: pending, missed and completed.
 */
package com.dortavik.prime.tracking.pilot.common.dto.fueldesk;

public enum FuelingStatus {
    PENDING,
    MISSED,
    COMPLETED
}
