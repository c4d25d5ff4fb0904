/*
 * A single constant TOTAL whose label is the same uppercase text, returned by getStr.
 */
package com.dortavik.prime.billing.enums;

public enum Extras {
  TOTAL("TOTAL");

  private String displayName;

  Extras(String displayName) {
    this.displayName = displayName;
  }

  public String getStr() {
    return this.displayName;
  }
}
