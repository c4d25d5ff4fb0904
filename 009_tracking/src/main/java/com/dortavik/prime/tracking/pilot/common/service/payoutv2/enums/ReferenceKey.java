/*
 * Pairs each of four reference keys with a fixed lower camel-case string, set once and returned
 * unchanged by getValue.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums;

public enum ReferenceKey {

    DUTY_HOURS_IN_MILLIS("dutyHoursInMillis"),
    REST_HOURS_IN_MILLIS("restHoursInMillis"),
    TRIP_SEQUENCE("tripSequence"),
    CASHBOOK_DEBIT_AMOUNTS("cashbookDebitAmounts");

    private final String value;

    ReferenceKey(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
