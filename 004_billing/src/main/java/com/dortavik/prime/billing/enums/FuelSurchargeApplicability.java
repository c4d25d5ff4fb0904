package com.dortavik.prime.billing.enums;

/**
 * Different types of Criteria for which Fuel Surcharge is going to applied.
 */
public enum FuelSurchargeApplicability {

    BILL_AS_SEPARATE_LINE_ITEM("Bill as Separate Line Item"),
    UPDATE_EXISTING_BASE_RATE("Update Existing Base Rate"),
    CLIENT_ALIGNED_BASE_RATE_REVISION("Client Aligned Base Rate Revision"),
    /**
     * The label drops the APPLICABLE prefix, so it cannot be derived from the constant name.
     */
    APPLICABLE_MANUAL_INPUT_FOR_CUSTOM_CALCULATION("Manual Input For Custom Calculation"),
    NOT_APPLICABLE("Not Applicable");

    private String label;

    FuelSurchargeApplicability(String label) {
        this.label = label;
    }

    public String getStr() {
        return label;
    }
}
