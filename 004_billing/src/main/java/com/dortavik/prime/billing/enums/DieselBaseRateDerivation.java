/*
 * Three ways a diesel base rate can be derived, each holding its own label returned by getStr.
 */
package com.dortavik.prime.billing.enums;

public enum DieselBaseRateDerivation {
  ENTER_MANUALLY("Enter Manually"),
  MANUALLY("Manually"),
  SYSTEM_CALCULATED("System Calculated");

  private String displayName;

  DieselBaseRateDerivation(String displayName) {
    this.displayName = displayName;
  }

  public String getStr() {
    return this.displayName;
  }
}
