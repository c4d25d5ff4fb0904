/*
 * Two tolerance kinds, each paired with a readable label.
 */
package com.dortavik.prime.billing.enums;

public enum ToleranceType {

  RUPEE("Rupee"),
  PERCENTAGE("Percentage");

  private String str;

  ToleranceType(String str) {
    this.str = str;
  }

  /**
   * Gives the label, e.g. "Percentage" for PERCENTAGE.
   */
  public String getStr() {
    return str;
  }
}
