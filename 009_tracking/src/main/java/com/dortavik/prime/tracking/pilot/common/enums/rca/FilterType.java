/*
 * Seven filter criteria, each carrying a display label.
 */
package com.dortavik.prime.tracking.pilot.common.enums.rca;

public enum FilterType {
  PILOT_CODE("Pilot Code"),
  PILOT_ID("Pilot Id"),
  VNT_ID("Vnt Id"),
  ATTEMPT_ID("Attempt Id"),
  NODE_ID("Node Id"),
  NODE("Node"),
  DATE_TIME_RANGE("Date Time Range");

  private String label;

  FilterType(String s) {
    this.label = s;
  }

  /**
   * Returns display text such as "Date Time Range", not the constant name.
   */
  public String getLabel() {
    return label;
  }
}
