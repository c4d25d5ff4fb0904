/*
 * How no entry charges are counted, either not applicable, per trip or per instance, each with a
 * label that getStr returns.
 */
package com.dortavik.prime.billing.enums;

public enum NoEntryChargeBasis {
  NOT_APPLICABLE("Not Applicable"),
  PER_TRIP("Per Trip"),
  PER_INSTANCE("Per Instance");

  private String label;

  NoEntryChargeBasis(String label) {
    this.label = label;
  }

  public String getStr() {
    return label;
  }
}
