package com.dortavik.prime.tracking.common.enums.vehicle;

public enum JourneyType {
  TRIP,
  NON_TRIP;

  /**
   * The first letter of each word of the name: TRIP gives "T", NON_TRIP gives "NT".
   */
  public String initials() {
    StringBuilder sb = new StringBuilder();
    for (String word : name().split("_")) {
      sb.append(word.charAt(0));
    }
    return sb.toString();
  }
}
