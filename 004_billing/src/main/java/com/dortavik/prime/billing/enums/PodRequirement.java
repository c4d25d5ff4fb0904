package com.dortavik.prime.billing.enums;

/**
 * Different types of POD requirements corresponding to every client.
 */
public enum PodRequirement {

    NO_POD("No Pod"),
    SCANNED_COPY("Scanned Copy"),
    HARD_COPY("Hard Copy"),
    ENHANCED_COPY("Enhanced Copy");

    private String label;

    PodRequirement(String label) {
        this.label = label;
    }

    /**
     * Returns the readable label. valueOf expects the constant name, not this text.
     */
    public String getStr() {
        return label;
    }
}
