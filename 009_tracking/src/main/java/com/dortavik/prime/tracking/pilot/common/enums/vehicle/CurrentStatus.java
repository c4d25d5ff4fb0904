/*
 * The four current-status values: upcoming, pending, placed and failed.
 */
package com.dortavik.prime.tracking.pilot.common.enums.vehicle;

public enum CurrentStatus {
    UPCOMING, PENDING, PLACED, FAILED
}
