/*
 * Ten driver attribute keys, plain constants naming properties such as pay rate.
 */
package com.dortavik.prime.tracking.pilot.common.enums.external;

public enum DriverProperty {
    PAY_RATE,
    PAYOUT_TYPE,
    ON_BOARDING_TYPE,
    STATUS,
    DATE_OF_JOINING,
    EXIT_STATUS,
    GENERATED_PILOT_ID,
    HOME_HUB,
    USER_ID,
    ACTIVE
}
