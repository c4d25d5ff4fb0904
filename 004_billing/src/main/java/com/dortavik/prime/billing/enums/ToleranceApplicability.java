/*
 * Whether tolerance is applicable or not, with each constant carrying the label that getStr
 * returns.
 */
package com.dortavik.prime.billing.enums;

public enum  ToleranceApplicability {
  APPLICABLE("Applicable"),
  NOT_APPLICABLE("Not Applicable");

  private String displayName;

  ToleranceApplicability(String displayName) {
    this.displayName = displayName;
  }

  public String getStr() {
    return this.displayName;
  }
}
