/*
 * Gathers string keys for trip book field properties, the subset of keys that may not be excluded
 * when they apply, and a format that joins two values into one key with a separator.
 */
package com.dortavik.prime.billing.constants;

public class TripBookFieldPropertyConstants {
  public static final String LR_DATE = "LR_DATE";
  public static final String GR_NUMBER = "GR_NUMBER";
  public static final String CONTRACT_ROUTE = "CONTRACT_ROUTE";
  public static final String FREIGHT_UOM_QUANTITY = "FREIGHT_UOM_QUANTITY";
  public static final String FREIGHT_ACTUAL_WEIGHT = "FREIGHT_ACTUAL_WEIGHT";
  public static final String FREIGHT_CHARGE = "FREIGHT_CHARGE";
  public static final String POD_CHECK_IN = "POD_CHECK_IN";
  public static final String POD_CHECK_OUT = "POD_CHECK_OUT";
  public static final String CWH_UOM_QUANTITY = "CWH_UOM_QUANTITY";
  public static final String MANUAL_DETENTION_CHARGES = "MANUAL_DETENTION_CHARGES";
  public static final String LOADING_UNLOADING_CHARGES = "LOADING_UNLOADING_CHARGES";
  public static final String POD_REQUIREMENT = "POD_REQUIREMENT";
  /**
   * Unlike the other keys, this value is a spaced phrase rather than a copy of its constant name.
   */
  public static final String GREEN_TEMPERATURE_REPORT = "Green Temperature Report";
  public static final String CLIENT_ADDRESS_HASH = "CLIENT_ADDRESS_HASH";
  public static final String MAILING_ADDRESS_HASH = "MAILING_ADDRESS_HASH";
  public static final String MANUAL_FSC_CHARGE = "MANUAL_FSC_CHARGE";
  public static final String NO_ENTRY_INSTANCES = "NO_ENTRY_INSTANCES";

  /**
   * Seven of the keys above, grouped as fields that cannot be excluded when applicable.
   */
  public static final String[] canNotExcludeIfApplicable = {
      FREIGHT_UOM_QUANTITY,
      FREIGHT_ACTUAL_WEIGHT,
      FREIGHT_CHARGE,
      CONTRACT_ROUTE,
      CLIENT_ADDRESS_HASH,
      MANUAL_DETENTION_CHARGES,
      LOADING_UNLOADING_CHARGES
  };

  public static final String FIELD_SEPARATOR = "|";

  /**
   * Used with String.format, for example format(propertyKeyFormat, LR_DATE, GR_NUMBER) yields
   * "LR_DATE|GR_NUMBER".
   */
  public static String propertyKeyFormat = "%s" + FIELD_SEPARATOR + "%s";

}
