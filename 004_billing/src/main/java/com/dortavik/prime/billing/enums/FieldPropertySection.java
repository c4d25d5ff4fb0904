/*
 * Lists fixed sections, each constant pairing an uppercase key with a readable label. Both values
 * are set once by the constructor and are only read back through getters.
 */
package com.dortavik.prime.billing.enums;

public enum FieldPropertySection {

	POD_FIELD_SECTION("POD_FIELD", "Custom POD Fields"),
	CLIENT_FIELD_SECTION("CLIENT_FIELD", "Custom Client Fields"),
	DOCUMENT_SECTION("DOCUMENT", "Documents"),

	DETENTION_CHARGE_SECTION("DETENTION_CHARGE", "Detention Charges"),
	LOADING_CHARGE_SECTION("LOADING_CHARGE", "Loading Charges"),
	UNLOADING_CHARGE_SECTION("UNLOADING_CHARGE", "Unloading Charges"),
	TP_LOADING_UNLOADING_CHARGE_SECTION("TP_LOADING_UNLOADING_CHARGE","TP (Un)Loading Charges"),

	STATIC_DETAIL_SECTION("STATIC_DETAIL","Static Trip Details"),

	FREIGHT_CHARGE_SECTION("FREIGHT_CHARGE","Base Freight"),


	INCIDENTAL_CHARGE_SECTION("INCIDENTAL_CHARGE","Incidental Charges"),
	OTHER_CHARGE_SECTION("OTHER_CHARGE","Other Charges"),
	FUEL_SURCHARGE_SECTION("FUEL_SURCHARGE","Fuel Surcharge"),
	/**
	 * This key drops the MULTIPLE_ prefix as well as the _SECTION suffix, so any lookup by key has
	 * to compare with getSectionName() rather than with name().
	 */
	MULTIPLE_PICKUP_DELIVERY_CHARGE_SECTION("PICKUP_DELIVERY_CHARGE","Multiple Pickup/Delivery Charges"),


	GREEN_TAX_SECTION("GREEN_TAX","Green Tax"),

	INVOICE_DETAIL_SECTION("INVOICE_DETAIL","Invoice Details"),
	;

	
	private String sectionName;
	private String displayName;

	private FieldPropertySection(String sectionName, String displayName) {

		this.sectionName = sectionName;
		this.displayName = displayName;
	}


	/**
	 * Returns the display label, the same value as getDisplayName(), not the section key.
	 */
	public String getStr() {

		return this.displayName;
	}


	/**
	 * @return the sectionName
	 */
	public String getSectionName() {
		return sectionName;
	}

	/**
	 * @return the displayName
	 */
	public String getDisplayName() {
		return displayName;
	}


}
