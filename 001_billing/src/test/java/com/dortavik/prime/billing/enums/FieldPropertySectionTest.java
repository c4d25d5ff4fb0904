package com.dortavik.prime.billing.enums;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FieldPropertySectionTest {

  /**
   * Trip book field properties are stored under the section key, not the constant name; the two
   * differ for the pickup/delivery and business development sections.
   */
  @Test
  public void sectionKeysAreStoredNamesAndStrIsTheLabel() {
    assertEquals("POD_FIELD", FieldPropertySection.POD_FIELD_SECTION.getSectionName());
    assertEquals("PICKUP_DELIVERY_CHARGE",
        FieldPropertySection.MULTIPLE_PICKUP_DELIVERY_CHARGE_SECTION.getSectionName());
    assertEquals("BUSINESS_DEVELOPMENT_SURCHARGE",
        FieldPropertySection.BUSINESS_DEVELOPMENT_SECTION.getSectionName());
    assertEquals("Custom POD Fields", FieldPropertySection.POD_FIELD_SECTION.getStr());
  }
}
