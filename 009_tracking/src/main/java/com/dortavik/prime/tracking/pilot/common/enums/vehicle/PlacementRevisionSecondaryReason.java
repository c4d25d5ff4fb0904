/*
 * Detailed reasons for a placement revision, spanning mechanical faults, vehicle paperwork and
 * timing, with OTHERS as the catch-all.
 */
package com.dortavik.prime.tracking.pilot.common.enums.vehicle;

public enum PlacementRevisionSecondaryReason {
    DELAY_IN_PI, VEHICLE_NOT_STARTING_BATTERY_ISSUE, CONTAINER_ISSUE, HEADLIGHT_ISSUE,
    KEYS_LOST, ENGINE, GEAR, CLUTCH, MIRROR, TYRE_ISSUE, NP, RC, ROAD_TAX, INSURANCE, POLLUTION, WEIGHT_SLIP, BUFFER_TIME, TIME_TO_CWH, OTHERS
}
