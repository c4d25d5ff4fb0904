/*
 * Route types, one-way or round trip, each holding the label that getStr returns.
 */
package com.dortavik.prime.billing.enums;

public enum RouteType {
  ONE_WAY_TRIP("One Way Trip"),
  ROUND_TRIP("Round Trip");

  private String displayName;

  RouteType(String displayName) {
    this.displayName = displayName;
  }

  public String getStr() {
    return this.displayName;
  }
}
