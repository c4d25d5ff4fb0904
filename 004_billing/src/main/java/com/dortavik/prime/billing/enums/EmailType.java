/*
 * A single email type, fuel surcharge notification, whose label getStr returns.
 */
package com.dortavik.prime.billing.enums;

public enum EmailType {
  FUEL_SURCHARGE_NOTIFICATION("Fuel Surcharge Notification");

  private String displayName;

  EmailType(String displayName) {
    this.displayName = displayName;
  }

  public String getStr() {
    return this.displayName;
  }
}
