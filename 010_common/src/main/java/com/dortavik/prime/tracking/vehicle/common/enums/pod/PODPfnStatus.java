/*
 * PFN state of a POD: no action, created, rejected.
 */
package com.dortavik.prime.tracking.vehicle.common.enums.pod;

public enum PODPfnStatus {
    NO_ACTION,
    CREATED,
    REJECTED
}
