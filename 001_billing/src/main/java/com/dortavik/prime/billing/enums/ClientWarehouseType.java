/*
 * Names three client warehouse cases, each paired with a readable label that getStr returns.
 */
package com.dortavik.prime.billing.enums;

public enum ClientWarehouseType {
  LOADING("Loading"),
  TOUCHING("Touching"),
  UNLOADING("Unloading"),
  ;

  private String str;

  ClientWarehouseType(String str) {
    this.str = str;
  }

  public String getStr() {
    return str;
  }
}
