package com.dortavik.prime.tracking.pilot.common.enums.vehicle;

/**
 * Different stages of a trip POD
 */
public enum TripPodStatus {

    /**
     * REVERTED has no PODStatus counterpart, so PODStatus.valueOf("REVERTED") throws.
     */
    PENDING, UPLOADED, APPROVED, REJECTED, REVERTED

}
