// Stand-in for the maker's CMS (contract management) library: line of business a contract or trip belongs to, with its display name (only the members this project calls).
package com.dortavik.cms.constants;

public enum ServiceType {
  PRIME("Prime"),
  GREEN("Green");

  private final String str;

  ServiceType(String str) {
    this.str = str;
  }

  public String getStr() {
    return str;
  }
}
