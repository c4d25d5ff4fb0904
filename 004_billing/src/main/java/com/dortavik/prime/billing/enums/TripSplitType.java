/*
 * How a trip stands in a split: not split, the parent that was split, or a child of a split. Each
 * type carries a label and a revenue flag.
 */
package com.dortavik.prime.billing.enums;

public enum TripSplitType {
  NONE("None", Boolean.TRUE),
  PARENT("Parent", Boolean.FALSE),
  CHILD("Child", Boolean.TRUE);

  private String label;
  /**
   * Only PARENT holds false, so summing only trips that contribute counts NONE and CHILD trips.
   */
  private boolean contributesToRevenue;

  TripSplitType(String label, boolean contributesToRevenue) {
    this.label = label;
    this.contributesToRevenue = contributesToRevenue;
  }

  public String getStr() {
    return label;
  }

  public boolean contributesToRevenue() {
    return contributesToRevenue;
  }
}
