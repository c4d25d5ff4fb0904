/*
 * Document states pending, approved, dispatched and received, declared in that order, so ordinal()
 * and compareTo follow it; getStr gives labels.
 */
package com.dortavik.prime.billing.enums;

public enum DocumentStatus {

  PENDING("Pending"),
  APPROVED("Approved"),
  DISPATCHED("Dispatched"),
  RECEIVED("Received");

  private String displayName;

  DocumentStatus(String displayName) {
    this.displayName = displayName;
  }

  public String getStr() {
    return this.displayName;
  }
}
