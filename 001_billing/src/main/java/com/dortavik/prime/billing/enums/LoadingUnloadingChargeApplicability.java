/*
 * Three loading and unloading charge applicability cases, each holding a readable label that the
 * constructor stores and getStr returns.
 */
package com.dortavik.prime.billing.enums;

public enum LoadingUnloadingChargeApplicability {
  PAID_BY_CLIENT("Paid by Client"),
  PAID_BY_DORTAVIK_BILLED_TO_CLIENT("Paid by Dortavik Billed to Client"),
  PAID_BY_DORTAVIK_NOT_BILLED_TO_CLIENT("Paid by Dortavik not Billed to Client"),
  ;

  private String str;

  LoadingUnloadingChargeApplicability(String str) {
    this.str = str;
  }

  public String getStr() {
    return str;
  }
}
