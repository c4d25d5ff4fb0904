/*
 * Picks whether a date range is based on trip close or trip start; getStr returns each stored
 * label.
 */
package com.dortavik.prime.billing.enums;

public enum DateRangeBasis {
  TRIP_CLOSED("Trip Closed"),
  TRIP_START("Trip Start");

  private String displayName;

  DateRangeBasis(String displayName) {
    this.displayName = displayName;
  }

  public String getStr() {
    return this.displayName;
  }
}
