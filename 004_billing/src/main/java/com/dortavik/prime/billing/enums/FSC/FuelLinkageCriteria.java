/*
 * Fuel linkage rounding options, each paired with a readable label that getStr returns.
 */
package com.dortavik.prime.billing.enums.FSC;

public enum FuelLinkageCriteria {
  ROUND_UP("Round Up"), ROUND_DOWN("Round Down"), ACTUAL("Actual");

  private String str;

  FuelLinkageCriteria(String str) {
    this.str = str;
  }

  public String getStr() {
    return str;
  }
}
