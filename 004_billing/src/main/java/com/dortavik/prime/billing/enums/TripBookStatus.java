/*
 * Lists the states a trip book record can take, pairing each display label with a flag that says
 * whether a record in that state counts as unbilled revenue.
 */
package com.dortavik.prime.billing.enums;

/**
 * This enumeration class defines different state of a Trip Book record.
 */
public enum TripBookStatus {

  INCOMPLETE("INCOMPLETE", Boolean.TRUE),
  DATA_MISSING("DATA MISSING", Boolean.TRUE),
  UNBILLED("UNBILLED", Boolean.TRUE),
  BILLED("BILLED", Boolean.FALSE),
  EXCLUDED("EXCLUDED", Boolean.FALSE),
  /**
   * Flagged true, so revenue stays unbilled until the record reaches BILLED.
   */
  BILLING_IN_PROGRESS("BILLING IN PROGRESS", Boolean.TRUE);

  private String label;
  private boolean isUnBilledRevenue;

  TripBookStatus(String label, boolean isUnBilledRevenue) {
    this.label = label;
    this.isUnBilledRevenue = isUnBilledRevenue;
  }

  public String getStr() {
    return label;
  }

  public boolean isUnBilledRevenue() {
    return isUnBilledRevenue;
  }
}
