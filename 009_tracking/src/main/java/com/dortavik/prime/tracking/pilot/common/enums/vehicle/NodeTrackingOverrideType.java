/*
 * Kinds of tracking override for a node, each carrying fixed display text that getText returns.
 */
package com.dortavik.prime.tracking.pilot.common.enums.vehicle;

public enum NodeTrackingOverrideType {
    /**
     * The texts do not follow one casing rule; for example TDS_HOLD gives "TDS hold".
     */
    BREAKBULK("breakbulk"), PITSTOP_HOLD("pitstop hold"), TOUCHING_DELAY("touching delay"), TDS_HOLD("TDS hold"), PS_PAYMENT_HOLD("PS Hold Payment Pending"), PS_HOLD_NO_ENTRY("PS Hold no entry");

    private String text;

    NodeTrackingOverrideType(String s) {
        this.text = s;
    }

    public String getText() {
        return this.text;
    }
}
