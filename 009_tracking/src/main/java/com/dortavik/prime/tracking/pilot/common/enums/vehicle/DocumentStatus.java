package com.dortavik.prime.tracking.pilot.common.enums.vehicle;

/**
 * PODStatus has these four plus PENDING and UPLOADED, so DocumentStatus.valueOf("PENDING") throws.
 */
public enum DocumentStatus {
    APPROVED,
    MISSING,
    REJECTED,
    REQUIRED
}
