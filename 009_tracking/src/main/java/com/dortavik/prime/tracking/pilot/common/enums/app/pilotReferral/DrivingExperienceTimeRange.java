/*
 * Three driving-experience bands, each carrying a fixed label string that getString returns
 * unchanged.
 */
package com.dortavik.prime.tracking.pilot.common.enums.app.pilotReferral;

public enum DrivingExperienceTimeRange {
  RANGE1("1-5 year"),
  RANGE2("5-10 year"),
  RANGE3("10+ year");

  String string;

  DrivingExperienceTimeRange(String string) {
    this.string = string;
  }

  public String getString() {
    return this.string;
  }
}
