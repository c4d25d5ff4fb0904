package com.dortavik.prime.tracking.pilot.common.enums.vehicle;

/**
 * Tells the status of POD i.e. the granular state of a POD in Prime.
 */
public enum PODStatus {
    PENDING,
    UPLOADED,
    APPROVED,
    REJECTED,
    MISSING,
    REQUIRED
}
