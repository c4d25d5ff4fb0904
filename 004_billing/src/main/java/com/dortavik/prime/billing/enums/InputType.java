/*
 * Five input types (text, drop-down, date, datetime and amount), each with the label that getStr
 * returns.
 */
package com.dortavik.prime.billing.enums;

public enum InputType {
  TEXT("Text"),
  DROPDOWN("Drop-down"),
  DATE("Date"),
  DATETIME("DateTime"),
  AMOUNT("Amount");

  private String displayName;

  InputType(String displayName) {
    this.displayName = displayName;
  }

  public String getStr() {
    return this.displayName;
  }
}
