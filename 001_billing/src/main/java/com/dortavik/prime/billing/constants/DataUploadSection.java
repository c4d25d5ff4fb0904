/*
 * Shared string constants naming the sections of a billing data upload.
 */
package com.dortavik.prime.billing.constants;

public class DataUploadSection {

  /**
   * Unlike the other three, this value does not match its constant name minus "_SECTION"; it is
   * "FREIGHT_DETAILS".
   */
  public static final String FREIGHT_SECTION = "FREIGHT_DETAILS";

  public static final String CUSTOM_CLIENT_FIELDS_SECTION = "CUSTOM_CLIENT_FIELDS";

  public static final String CUSTOM_POD_FIELDS_SECTION = "CUSTOM_POD_FIELDS";

  public static final String CWH_FIELD_DETAILS_SECTION = "CWH_FIELD_DETAILS";
}
