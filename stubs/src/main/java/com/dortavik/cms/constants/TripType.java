// Stand-in for the maker's CMS (contract management) library: one way or round trip of a contract route, with its display name (only the members this project calls).
package com.dortavik.cms.constants;

public enum TripType {
  ONE_WAY("One Way"),
  ROUND_TRIP("Round Trip");

  private final String str;

  TripType(String str) {
    this.str = str;
  }

  public String getStr() {
    return str;
  }
}
