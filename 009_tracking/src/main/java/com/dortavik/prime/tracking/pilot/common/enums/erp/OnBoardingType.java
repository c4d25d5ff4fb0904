/*
 * Onboarding kinds flagged by isTemp: TEMP and RELAY report true, REGULAR reports false.
 */
package com.dortavik.prime.tracking.pilot.common.enums.erp;

public enum OnBoardingType {
  TEMP(true),
  REGULAR(false),
  RELAY(true);

  private boolean temp;
  OnBoardingType(final boolean temp) {
    this.temp = temp;
  }
  public boolean isTemp() {
    return this.temp;
  }
}
