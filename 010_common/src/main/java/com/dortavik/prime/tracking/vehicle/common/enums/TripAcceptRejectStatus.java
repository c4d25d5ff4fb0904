/*
 * Answer recorded for an offered trip: accepted or rejected.
 */
package com.dortavik.prime.tracking.vehicle.common.enums;

public enum TripAcceptRejectStatus {
    ACCEPTED,
    REJECTED
}
