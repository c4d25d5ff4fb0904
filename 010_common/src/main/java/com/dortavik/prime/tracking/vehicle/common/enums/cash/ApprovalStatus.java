/*
 * States a cash transaction can hold while being approved or verified.
 */
package com.dortavik.prime.tracking.vehicle.common.enums.cash;

public enum ApprovalStatus {
    DISPUTED,
    APPROVED,
    NOT_APPROVED,
    OTHER_LOCATION_TXN_NOT_APPROVED,
    OTHER_LOCATION_TXN_APPROVED,
    NEEDS_VERIFICATION,
    VERIFIED
}
