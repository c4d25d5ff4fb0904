/*
 * Four plain states of an acknowledgement, with no fields or methods.
 */
package com.dortavik.prime.tracking.pilot.common.enums.payout;

public enum CompassAcknowledgementStatus {
    CREATED,
    SUCCESS,
    INVALID,
    FAILED
    ;
}
