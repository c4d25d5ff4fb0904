/*
 * String keys for trip book fields. Every key except the last two holds exactly its own constant's
 * name.
 */
package com.dortavik.prime.billing.utils;

public class TripBookFieldPropertyConstants {
    public static final String LR_DATE = "LR_DATE";
    public static final String GR_NUMBER = "GR_NUMBER";
    public static final String CONTRACT_ROUTE = "CONTRACT_ROUTE";
    public static final String FREIGHT_UOM_QUANTITY = "FREIGHT_UOM_QUANTITY";
    public static final String FREIGHT_ACTUAL_WEIGHT = "FREIGHT_ACTUAL_WEIGHT";
    public static final String POD_CHECK_IN = "POD_CHECK_IN";
    public static final String POD_CHECK_OUT = "POD_CHECK_OUT";
    public static final String CWH_UOM_QUANTITY = "CWH_UOM_QUANTITY";
    public static final String MANUAL_DETENTION_CHARGES = "MANUAL_DETENTION_CHARGES";
    public static final String LOADING_UNLOADING_CHARGES = "LOADING_UNLOADING_CHARGES";
    public static final String POD_REQUIREMENT = "POD_REQUIREMENT";
    /**
     * The same text as Constants.GREEN_TEMPERATURE_REPORT_DOCUMENT_NAME, kept as a separate
     * literal.
     */
    public static final String GREEN_TEMPERATURE_REPORT = "Green Temperature Report";
    /**
     * A vertical bar, which means alternation in a regular expression, so String.split treats it
     * as a pattern unless it is quoted, for example with Pattern.quote.
     */
    public static final String FIELD_SEPARATOR = "|";
}
