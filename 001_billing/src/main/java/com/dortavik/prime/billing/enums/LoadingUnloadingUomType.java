/*
 * Two units of measure for loading and unloading, each labelled for getStr to return.
 */
package com.dortavik.prime.billing.enums;

public enum LoadingUnloadingUomType {
  BOX("Box"),
  CARTON("Carton"),
  ;

  private String str;

  LoadingUnloadingUomType(String str) {
    this.str = str;
  }

  public String getStr() {
    return str;
  }
}
