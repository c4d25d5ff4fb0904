package com.dortavik.prime.tracking.pilot.common.enums;

/**
 * value is the sentence form of the name.
 */
public enum UnsFeedbackType {
;

  private final String value;

  UnsFeedbackType(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
