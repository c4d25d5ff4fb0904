/*
 * Approval state of a POD: pending, approved or rejected.
 */
package com.dortavik.prime.tracking.vehicle.common.enums.pod;

public enum PodApprovalstatus {
    PENDING,
    APPROVED,
    REJECTED
}
