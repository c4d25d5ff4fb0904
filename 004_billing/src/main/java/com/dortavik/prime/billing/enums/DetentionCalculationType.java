package com.dortavik.prime.billing.enums;

/**
 * Different types of Detention calculations policies presently applicable in the system.
 */
public enum DetentionCalculationType {

    FIXED_PER_HOUR("Fixed per Hour"),
    FIXED_PER_DAY("Fixed per Day"),
    SLAB_BASED_PER_HOUR("Slab Based per Hour"),
    SLAB_BASED_PER_DAY("Slab Based per Day"),
    SLAB_DAY_WISE("Slab Day Wise"),
    SLAB_FULL_HOURLY("Slabs Full Hourly");

    private String label;

    DetentionCalculationType(String label) {
        this.label = label;
    }

    /**
     * Returns the display label, which differs from name(). Lookups by text must compare against
     * this value.
     */
    public String getStr() {
        return label;
    }
}
