/*
 * Names the two warehouse activities, loading and unloading, each paired with the label that
 * getStr returns.
 */
package com.dortavik.prime.billing.enums;

public enum ClientWarehouseActivityType {
  LOADING("Loading"),
  UNLOADING("Unloading");

  private String displayName;

  ClientWarehouseActivityType(String displayName) {
    this.displayName = displayName;
  }

  public String getStr() {
    return this.displayName;
  }
}
