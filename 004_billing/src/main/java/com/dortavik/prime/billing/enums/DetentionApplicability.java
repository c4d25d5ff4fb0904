/*
 * Four options for how detention applies: not applicable, by pod reading, as captured through the
 * pilot app, or by manual input; getStr returns each constant's label.
 */
package com.dortavik.prime.billing.enums;

public enum DetentionApplicability {
  NOT_APPLICABLE("Not Applicable"),
  BASED_ON_POD_READIN("Based on Pod Reading"),
  AS_CAPTURED_THROUGH_PILOT_APP("As Captured through Pilot App"),
  BASED_ON_MANUAL_INPUT("Based on Manual Input");

  private String displayName;

  DetentionApplicability(String displayName) {
    this.displayName = displayName;
  }

  public String getStr() {
    return this.displayName;
  }
}
