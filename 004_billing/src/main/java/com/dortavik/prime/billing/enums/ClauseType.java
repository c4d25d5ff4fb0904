/*
 * Lists the two clause kinds, each carrying a readable label that getStr returns unchanged.
 */
package com.dortavik.prime.billing.enums;

public enum ClauseType {
  COMPONENT_CLAUSE("Component Clause"),
  MILEAGE_CLAUSE("Mileage Clause");

  private String displayName;

  ClauseType(String displayName) {
    this.displayName = displayName;
  }

  public String getStr() {
    return this.displayName;
  }
}
