package com.dortavik.prime.billing.enums;

/**
 * Type of the value a POD data capture field holds.
 */
public enum DataType {
  STRING("String"),
  NUMBER("Number"),
  DATE("Date");

  private String displayName;

  DataType(String displayName) {
    this.displayName = displayName;
  }

  public String getStr() {
    return this.displayName;
  }
}
