// Stand-in for the maker's CMS (contract management) library: how a vehicle enters Delhi for green tax, with its display name (only the members this project calls).
package com.dortavik.cms.constants;

public enum GreenTaxEntryType {
  LOADED("Loaded"),
  UNLOADED("Unloaded");

  private final String str;

  GreenTaxEntryType(String str) {
    this.str = str;
  }

  public String getStr() {
    return str;
  }
}
