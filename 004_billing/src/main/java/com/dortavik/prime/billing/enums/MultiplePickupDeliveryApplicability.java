/*
 * Where multiple pickup and delivery handling applies: not at all, on pickup, on delivery, or on
 * both; getStr returns each constant's label.
 */
package com.dortavik.prime.billing.enums;

public enum MultiplePickupDeliveryApplicability {
  NOT_APPLICABLE("Not Applicable"),
  APPLICABLE_ON_PICKUP("Applicable on Pickup"),
  APPLICABLE_ON_DELIVERY("Applicable on Delivery"),
  APPLICABLE_ON_PICKUP_DELIVERY("Applicable on both Pickup and Delivery");

  private String displayName;

  MultiplePickupDeliveryApplicability(String displayName) {
    this.displayName = displayName;
  }

  public String getStr() {
    return this.displayName;
  }
}
