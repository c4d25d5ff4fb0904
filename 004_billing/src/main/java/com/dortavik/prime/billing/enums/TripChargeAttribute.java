/*
 * Trip charge kinds, each pairing a display label with a camelCase field name. A static map filled
 * when the class loads turns a field name back into its constant. getByFieldName never returns
 * null, since any name the map lacks gives DEFAULT.
 */
package com.dortavik.prime.billing.enums;

import java.util.HashMap;
import java.util.Map;

public enum TripChargeAttribute {
  BASIC_FREIGHT("Basic Freight", "basicFreight"),
  FUEL_SURCHARGE("Fuel Surcharge", "fuelSurcharge"),
  GREEN_TAX("Green Tax", "greenTax"),
  MULTIPLE_PICKUP_DELIVERY("Multiple Pickup Delivery", "multiplePickupDelivery"),
  LOADING("Loading", "loading"),
  UNLOADING("Unloading", "unloading"),
  TRIP_DETENTION("Trip Detention", "tripDetention"),
  INCIDENTAL_CHARGE("Incidental Charge", "incidentalCharge"),
  OTHER_CHARGES("Other Charges", "otherCharges"),
  NO_ENTRY_CHARGES("No Entry Charges", "noEntryCharges"),
  GVW_CHARGES("GVW Charges", "gvwCharges"),
  TRACKING_CHARGES("Tracking Charges", "trackingCharges"),
  BUSINESS_DEVELOPMENT_SURCHARGE("Business Development Surcharges", "businessDevelopmentSurcharges"),
  DOCUMENT_HANDLING_CHARGES("Document Handling Charges", "documentHandlingCharges"),
  /**
   * Fallback for unmatched names. Its label is the generic "Charges".
   */
  DEFAULT("Charges", "");

  TripChargeAttribute(String label, String fieldName) {
    this.label = label;
    this.fieldName = fieldName;
  }

  public String getStr() {
    return label;
  }

  public String getFieldName() {
    return fieldName;
  }

  private String label;

  private String fieldName;

  /**
   * Keyed by fieldName. The field names are all distinct, so no entry overwrites another.
   */
  private static final Map<String, TripChargeAttribute> map =
      new HashMap<String, TripChargeAttribute>();

  static {
    // Runs once at class initialisation, after every constant has been built, so each field name
    // is already set.
    for (TripChargeAttribute consignmentChargeAtrribute : TripChargeAttribute.values()) {
      map.put(consignmentChargeAtrribute.fieldName, consignmentChargeAtrribute);
    }
  }

  /**
   * Lookup is exact and case-sensitive, so "greenTax" gives GREEN_TAX while "GreenTax" or null
   * gives DEFAULT.
   */
  public static TripChargeAttribute getByFieldName(String fieldName) {
    return map.getOrDefault(fieldName, DEFAULT);
  }
}
