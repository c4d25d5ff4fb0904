/*
 * Pairs each of three calculation indicators with a fixed lower camel-case string, which getValue
 * returns unchanged.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums;

public enum DutyHardshipCalculationIndicator {

    SCALAR("scalar"),
    FLAT("flat"),
    WITHIN_SLABS("withinSlabs");

    private String value;

    DutyHardshipCalculationIndicator(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
