/*
 * Diesel billing periods, fortnightly or monthly, each holding the label that getStr returns.
 */
package com.dortavik.prime.billing.enums;

public enum DieselBillingPeriodType {
  FORTNIGHTLY("Fortnightly"),
  MONTHLY("Monthly");

  private String displayName;

  DieselBillingPeriodType(String displayName) {
    this.displayName = displayName;
  }

  public String getStr() {
    return this.displayName;
  }
}
