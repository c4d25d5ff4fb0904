/*
 * Lists diesel rate sources, each paired with the display label getStr returns.
 */
package com.dortavik.prime.billing.enums;

public enum DieselRateSource {
  IOCL("IOCL"),
  MY_PETROL_PRICE("My Petrol Price");

  private String str;

  DieselRateSource(String str) {
    this.str = str;
  }

  public String getStr() {
    return str;
  }
}
