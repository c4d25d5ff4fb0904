/*
 * Three upload states: pending, processing and blocker.
 */
package com.dortavik.prime.tracking.pilot.common.enums.app;

public enum  PilotEwayUploadStatus {

    PENDING,
    PROCESSING,
    BLOCKER

}
