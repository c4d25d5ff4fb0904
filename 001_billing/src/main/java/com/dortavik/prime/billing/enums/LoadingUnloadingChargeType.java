/*
 * Two loading and unloading charge types, each holding a readable label that getStr returns.
 */
package com.dortavik.prime.billing.enums;

public enum LoadingUnloadingChargeType {
  FIXED("Fixed"),
  POD_BASED("Pod Based"),;

  private String str;

  LoadingUnloadingChargeType(String str) {
    this.str = str;
  }

  public String getStr() {
    return str;
  }
}
