/*
 * Holds public string constants that name contract attributes, grouped by the charge they belong
 * to: fuel surcharge, freight, proof-of-delivery documents and custom fields, green tax, pickup
 * and delivery, loading and unloading, and detention. The class has no methods or state; other
 * code refers to these fields instead of repeating the text.
 */
package com.dortavik.prime.billing.constants;

/**
 * Every field is a static final String set from a literal, so Java copies its text into each class
 * that reads it when that class is built; after changing a value, rebuild those classes too or
 * they keep the old text.
 */
public class ContractAttributeConstants {

  // Fuel Surcharge
  public static final String FUEL_SURCHARGE_APPLICABILITY = "FUEL_SURCHARGE_APPLICABILITY";
  /**
   * The name carries a fuel prefix but the stored text does not, and any lookup sees only the text
   * "CLAUSE_TYPE", so search by value as well as by name.
   */
  public static final String FUEL_CLAUSE_TYPE = "CLAUSE_TYPE";
  public static final String FUEL_COMPONENT = "FUEL_COMPONENT_IN_PERCENTAGE";
  public static final String MILEAGE = "MILEAGE_PER_VEHICLE_TYPE";
  public static final String DIESEL_BASE_RATE_TYPE = "BASE_DIESEL_RATE_TYPE";
  public static final String DIESEL_BASE_RATE_DERIVATION = "DIESEL_RATE_DERIVATION";
  public static final String DIESEL_BASE_RATE_DATE = "DIESEL_RATE_AS_ON_DATE";
  public static final String DIESEL_RATE_APPLICABLE_CITIES = "CITIES_FOR_DIESEL_RATE";
  public static final String MANUAL_BASE_DIESEL_PRICE = "DIESEL_PRICE";
  public static final String DIESEL_BILLING_RATE_DERIVATION = "BILLING_DIESEL_RATE";
  public static final String DIESEL_BILLING_PERIOD_TYPE = "DIESEL_BILLING_PERIOD";
  public static final String SPECIFIC_PERIOD_DAYS = "DAY_OF_DIESEL_BILLING_PERIOD";
  /**
   * Here too the name and the text differ: the applicability key is stored as "TOLERANCE_BAND",
   * while the type and amount keys below match their names.
   */
  public static final String TOLERANCE_APPLICABILITY = "TOLERANCE_BAND";
  public static final String TOLERANCE_TYPE = "TOLERANCE_TYPE";
  public static final String TOLERANCE_AMOUNT = "TOLERANCE_AMOUNT";
  public static final String VEHICLE_TYPE_FOR_MILEAGE = "VEHICLE_TYPE_FOR_MILEAGE";

  public static final String FREIGHT_CHARGE_BASIS = "FREIGHT_CHARGE_BASIS";
  public static final String FREIGHT_RATE_PER_CHARGE_BASIS = "FREIGHT_RATE_PER_CHARGE_BASIS";

  public static final String CUSTOM_FIELDS_FROM_POD = "CUSTOM_FIELDS_FROM_POD";
  public static final String CUSTOM_FIELDS_FROM_CLIENT = "CUSTOM_FIELDS_FROM_CLIENT";
  public static final String REQUIRED_DOCUMENT_NAMES = "DOCUMENTS_REQUIREMENTS";
  public static final String POD_REQUIREMENT = "POD_REQUIREMENT";

  // Green Tax related
  public static final String GREEN_TAX = "GREEN_TAX";
  public static final String ROUTE_GREEN_TAX_APPLICABILITY = "ROUTE_GREEN_TAX_APPLICABILITY";
  public static final String GREEN_TAX_ENTRY_TYPE = "GREEN_TAX_ENTRY_TYPE";

  //Pick up and Delivery(Handling) charges related
  public static final String PICKUP_DELIVERY_CHARGES_APPLICABILITY =  "PICKUP_DELIVERY_CHARGES_APPLICABILITY";
  public static final String PICKUP_DELIVERY_CHARGES =  "PICKUP_DELIVERY_CHARGES";
  public static final String PICKUP_CHARGES =  "PICKUP_CHARGES";
  public static final String DELIVERY_CHARGES =  "DELIVERY_CHARGES";

  //Loading  Unloading charges
  public static final String LOADING_CHARGE_APPLICABILITY =  "LOADING_CHARGES";
  public static final String UNLOADING_CHARGE_APPLICABILITY =  "UNLOADING_CHARGES";
  public static final String LOADING_CHARGE_TYPE =  "LOADING_CHARGE_TYPE";
  public static final String UNLOADING_CHARGE_TYPE =  "UNLOADING_CHARGE_TYPE";

  //Detention charges related
  public static final String DETENTION_APPLICABILITY = "DETENTION_CHARGES_APPLICABILITY";
  public static final String DETENTION_CHARGES_CALCULATION_TYPE = "DETENTION_CHARGES_CALCULATION_TYPE";
  public static final String DETENTION_CHARGES_AMOUNT_PER_HOUR = "DETENTION_CHARGES_AMOUNT_PER_HOUR";
  public static final String DETENTION_CHARGES_AMOUNT_PER_DAY = "DETENTION_CHARGES_AMOUNT_PER_DAY";
  /**
   * The slab keys form a set: from, to and amount per slab, plus a separate above-value key.
   */
  public static final String DETENTION_CHARGES_SLAB_ABOVE_VALUE = "DETENTION_CHARGES_SLAB_ABOVE_VALUE";
  public static final String DETENTION_CHARGES_SLAB_FROM = "DETENTION_CHARGES_SLAB_FROM";
  public static final String DETENTION_CHARGES_SLAB_TO = "DETENTION_CHARGES_SLAB_TO";
  public static final String DETENTION_CHARGES_AMOUNT_PER_SLAB = "DETENTION_CHARGES_AMOUNT_PER_SLAB";
  public static final String DETENTION_CHARGES_EXCLUSION = "DETENTION_CHARGES_EXCLUSION";
}
