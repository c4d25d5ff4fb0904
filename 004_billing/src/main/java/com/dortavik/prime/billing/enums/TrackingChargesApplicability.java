/*
 * Whether tracking charges apply, either not at all or per trip, each with a label that getStr
 * returns.
 */
package com.dortavik.prime.billing.enums;

public enum TrackingChargesApplicability {
  NOT_APPLICABLE("Not Applicable"),
  PER_TRIP("Per Trip");

  private String label;

  TrackingChargesApplicability(String label) {
    this.label = label;
  }

  public String getStr() {
    return label;
  }
}
