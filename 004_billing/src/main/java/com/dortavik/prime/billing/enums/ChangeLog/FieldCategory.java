/*
 * Describes a trackable field by display label, field name, charge classification and an optional
 * parent name, all set once by a constructor and read through getters.
 */
package com.dortavik.prime.billing.enums.ChangeLog;

public enum FieldCategory {

  /**
   * Uses the four-argument constructor, so the parent name is set; the charge type comes before
   * the parent name in argument order.
   */
  CONTRACT_ROUTE_CODE("Contract Route Code", "contractRouteCode", FieldCategoryChargeType.CHARGEABLE, "staticTripDetails");

  private String displayName;
  private String fieldName;
  private String fieldParentName;
  private FieldCategoryChargeType fieldCategoryChargeType;

  /**
   * Leaves the parent name null, so getFieldParentName returns null for constants built this way.
   */
  FieldCategory(String displayName, String fieldName, FieldCategoryChargeType fieldCategoryChargeType) {
    this.displayName = displayName;
    this.fieldName = fieldName;
    this.fieldParentName = null;
    this.fieldCategoryChargeType = fieldCategoryChargeType;
  }

  FieldCategory(String displayName, String fieldName, FieldCategoryChargeType fieldCategoryChargeType, String fieldParentName) {
    this.displayName = displayName;
    this.fieldName = fieldName;
    this.fieldParentName = fieldParentName;
    this.fieldCategoryChargeType = fieldCategoryChargeType;
  }

  /**
   * Two-value classification held by each constant and returned by getFieldCategoryChargeType.
   */
  public enum FieldCategoryChargeType {
    CHARGEABLE, NON_CHARGEABLE;
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getFieldName() {
    return fieldName;
  }

  public String getFieldParentName() {
    return fieldParentName;
  }

  public FieldCategoryChargeType getFieldCategoryChargeType() {
    return fieldCategoryChargeType;
  }
}
