/*
 * Three ways to derive the diesel billing rate: specific days, an average of days, or trip start
 * date, each labelled via getStr.
 */
package com.dortavik.prime.billing.enums;

public enum DieselBillingRateDerivation {
  SPECIFIC_DAYS("Specific Days"),
  AVERAGE_OF_DAYS("Average of Days"),
  TRIP_START_DATE("Trip Start Date");

  private String displayName;

  DieselBillingRateDerivation(String displayName) {
    this.displayName = displayName;
  }

  public String getStr() {
    return this.displayName;
  }
}
