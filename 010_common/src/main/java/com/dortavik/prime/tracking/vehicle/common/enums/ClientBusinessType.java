/*
 * Two client business types, each printing as a readable label rather than its constant name.
 */
package com.dortavik.prime.tracking.vehicle.common.enums;

public enum ClientBusinessType {
  ECOM("Ecom"),
  NON_ECOM("Non-Ecom");

  private final String displayString;

  ClientBusinessType(String displayString) {
    this.displayString = displayString;
  }

  /**
   * String conversion gives the label, so NON_ECOM prints as "Non-Ecom" while name() still returns
   * "NON_ECOM".
   */
  @Override
  public String toString() {
    return this.displayString;
  }
}
