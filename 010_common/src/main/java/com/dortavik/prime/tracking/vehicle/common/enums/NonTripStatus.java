/*
 * Three stages of a non-trip journey, from planned to closed.
 */
package com.dortavik.prime.tracking.vehicle.common.enums;

public enum NonTripStatus {

    PLANNED, RUNNING, CLOSED
}
