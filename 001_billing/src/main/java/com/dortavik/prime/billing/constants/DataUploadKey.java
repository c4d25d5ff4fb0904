/*
 * Holds the string keys accepted for uploaded data and translates each key into a pair of the
 * field-property section it belongs to and the field name used there. Listed keys get a fixed
 * section. Any other key is treated as a POD field.
 */
package com.dortavik.prime.billing.constants;

import com.dortavik.prime.billing.enums.FieldPropertySection;

import org.springframework.data.util.Pair;

public class DataUploadKey {

  public static final String FREIGHT_UOM_QUANTITY_KEY = "FREIGHT_UOM_QUANTITY";
  public static final String FREIGHT_ACTUAL_WEIGHT_KEY = "FREIGHT_ACTUAL_WEIGHT";
  public static final String CWH_CODE_KEY = "CWH_CODE";
  public static final String CWH_TYPE_KEY = "CWH_TYPE";
  public static final String LR_DATE_KEY = "LR_DATE";
  public static final String GR_NUMBER_KEY = "GR_NUMBER";
  public static final String CHECK_IN_TIME_KEY = "CHECK_IN_TIME";
  public static final String CHECK_OUT_TIME_KEY = "CHECK_OUT_TIME";
  public static final String CWH_LOADING_UNLOADING_UOM_QUANTITY_KEY =
      "CWH_LOADING_UNLOADING_UOM_QUANTITY";
  public static final String MANUAL_DETENTION_CHARGES_KEY = "MANUAL_DETENTION_CHARGES";
  public static final String LOADING_UNLOADING_CHARGES_KEY = "LOADING_UNLOADING_CHARGES";

  /**
   * Resolves one key through a string switch, so a null key throws NullPointerException. Most
   * listed keys keep their own name, but three are renamed. For example, CHECK_IN_TIME yields
   * (DETENTION_CHARGE_SECTION, POD_CHECK_IN), and CWH_LOADING_UNLOADING_UOM_QUANTITY yields
   * (TP_LOADING_UNLOADING_CHARGE_SECTION, CWH_UOM_QUANTITY).
   */
  public static Pair<FieldPropertySection, String> getPropertySectionAndName(
      String dataUploadKey) {
    switch (dataUploadKey) {
      case FREIGHT_UOM_QUANTITY_KEY:
        return Pair.of(FieldPropertySection.FREIGHT_CHARGE_SECTION, FREIGHT_UOM_QUANTITY_KEY);
      case FREIGHT_ACTUAL_WEIGHT_KEY:
        return Pair.of(FieldPropertySection.FREIGHT_CHARGE_SECTION, FREIGHT_ACTUAL_WEIGHT_KEY);
      // Warehouse code and type return null instead of a pair, so callers must handle a null
      // result for these two keys.
      case CWH_CODE_KEY:
        return null;
      case CWH_TYPE_KEY:
        return null;
      case LR_DATE_KEY:
        return Pair.of(FieldPropertySection.STATIC_DETAIL_SECTION, LR_DATE_KEY);
      case GR_NUMBER_KEY:
        return Pair.of(FieldPropertySection.STATIC_DETAIL_SECTION, GR_NUMBER_KEY);
      case CHECK_IN_TIME_KEY:
        return Pair.of(FieldPropertySection.DETENTION_CHARGE_SECTION, "POD_CHECK_IN");
      case CHECK_OUT_TIME_KEY:
        return Pair.of(FieldPropertySection.DETENTION_CHARGE_SECTION, "POD_CHECK_OUT");
      case CWH_LOADING_UNLOADING_UOM_QUANTITY_KEY:
        return Pair.of(FieldPropertySection.TP_LOADING_UNLOADING_CHARGE_SECTION,
            "CWH_UOM_QUANTITY");
      case MANUAL_DETENTION_CHARGES_KEY:
        return Pair.of(FieldPropertySection.DETENTION_CHARGE_SECTION,
            MANUAL_DETENTION_CHARGES_KEY);
      case LOADING_UNLOADING_CHARGES_KEY:
        return Pair.of(FieldPropertySection.TP_LOADING_UNLOADING_CHARGE_SECTION,
            LOADING_UNLOADING_CHARGES_KEY);
    }
    // Unlisted keys fall through to the POD field section with the key itself as the name, so a
    // key such as SEAL_NO gives (POD_FIELD_SECTION, SEAL_NO). No key is rejected.
    return Pair.of(FieldPropertySection.POD_FIELD_SECTION, dataUploadKey);
  }

}
