/*
 * State of a PFN: pending, received or rejected.
 */
package com.dortavik.prime.tracking.vehicle.common.enums.pod;

public enum PfnStatus {
    PENDING,
    RECEIVED,
    REJECTED
}
