// Stand-in for the maker's CMS (contract management) library: how a contract route's freight is agreed, with its display name (only the members this project calls).
package com.dortavik.cms.constants;

public enum FreightType {
  CONTRACTUAL("Contractual"),
  SPOT("Spot");

  private final String str;

  FreightType(String str) {
    this.str = str;
  }

  public String getStr() {
    return str;
  }
}
