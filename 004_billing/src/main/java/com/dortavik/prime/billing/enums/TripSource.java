/*
 * Trip sources, Prime or Market, each with the label returned by getStr.
 */
package com.dortavik.prime.billing.enums;

public enum TripSource {
  PRIME("Prime"),
  MARKET("Market");

  private String displayName;

  TripSource(String displayName) {
    this.displayName = displayName;
  }

  public String getStr() {
    return this.displayName;
  }
}
