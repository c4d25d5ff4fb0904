/*
 * Says whether diesel base rates are the same or different; getStr gives each label.
 */
package com.dortavik.prime.billing.enums;

public enum DieselBaseRateType {
  SAME("Same"),
  DIFFERENT("Different");

  private String displayName;

  DieselBaseRateType(String displayName) {
    this.displayName = displayName;
  }

  public String getStr() {
    return this.displayName;
  }
}
