package com.dortavik.prime.tracking.pilot.common.enums.vehicle;

/**
 * PODStatus has the first four plus PENDING and UPLOADED; SUBMITTED is a document's state once its file is uploaded.
 */
public enum DocumentStatus {
    APPROVED,
    MISSING,
    REJECTED,
    REQUIRED,
    PENDING,
    SUBMITTED
}
