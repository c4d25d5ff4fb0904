/*
 * Lists the sections a field property can belong to, each with a short key and a heading for
 * display. The sections cover custom POD and client fields, documents, static trip details,
 * invoice details and many kinds of charge.
 */
package com.dortavik.prime.billing.enums;

public enum FieldPropertySection {
  POD_FIELD_SECTION("POD_FIELD", "Custom POD Fields"),
  CLIENT_FIELD_SECTION("CLIENT_FIELD", "Custom Client Fields"),
  DOCUMENT_SECTION("DOCUMENT", "Documents"),
  DETENTION_CHARGE_SECTION("DETENTION_CHARGE", "Detention Charges"),
  LOADING_CHARGE_SECTION("LOADING_CHARGE", "Loading Charges"),
  UNLOADING_CHARGE_SECTION("UNLOADING_CHARGE", "Unloading Charges"),
  TP_LOADING_UNLOADING_CHARGE_SECTION("TP_LOADING_UNLOADING_CHARGE", "TP (Un)Loading Charges"),
  STATIC_DETAIL_SECTION("STATIC_DETAIL", "Static Trip Details"),
  FREIGHT_CHARGE_SECTION("FREIGHT_CHARGE", "Base Freight"),
  INCIDENTAL_CHARGE_SECTION("INCIDENTAL_CHARGE", "Incidental Charges"),
  OTHER_CHARGE_SECTION("OTHER_CHARGE", "Other Charges"),
  FUEL_SURCHARGE_SECTION("FUEL_SURCHARGE", "Fuel Surcharge"),
  /**
   * The key drops the MULTIPLE_ prefix as well as _SECTION, unlike most entries, whose key is the
   * constant name minus _SECTION.
   */
  MULTIPLE_PICKUP_DELIVERY_CHARGE_SECTION("PICKUP_DELIVERY_CHARGE", "Multiple Pickup/Delivery Charges"),
  GREEN_TAX_SECTION("GREEN_TAX", "Green Tax"),
  /**
   * Here the key adds _SURCHARGE to the constant name once _SECTION is dropped.
   */
  BUSINESS_DEVELOPMENT_SECTION("BUSINESS_DEVELOPMENT_SURCHARGE", "Business Development Surcharge"),
  GVW_SECTION("GVW", "Gross Vehicle Weight Charge"),
  NO_ENTRY_SECTION("NO_ENTRY", "No Entry Charge"),
  TRACKING_CHARGES_SECTION("TRACKING_CHARGES", "Tracking Charges"),
  DOCUMENT_HANDLING_CHARGES_SECTION("DOCUMENT_HANDLING_CHARGES", "Document Handling Charges"),
  INVOICE_DETAIL_SECTION("INVOICE_DETAIL","Invoice Details");


  private String sectionName;
  private String displayName;

  FieldPropertySection(String sectionName, String displayName) {
    this.sectionName = sectionName;
    this.displayName = displayName;
  }

  /**
   * Returns the display heading, the same value as getDisplayName, not the section key.
   */
  public String getStr() {
    return displayName;
  }

  public String getSectionName() {
    return sectionName;
  }

  public String getDisplayName() {
    return displayName;
  }
}
