/*
 * Three familiarity-period bands using the same labels as the driving-experience ranges, each
 * returned unchanged by getString.
 */
package com.dortavik.prime.tracking.pilot.common.enums.app.pilotReferral;

public enum LeadReferralFamiliarityPeriod {
  RANGE1("1-5 year"),
  RANGE2("5-10 year"),
  RANGE3("10+ year");

  String string;

  LeadReferralFamiliarityPeriod(String string) {
    this.string = string;
  }

  public String getString() {
    return this.string;
  }
}
