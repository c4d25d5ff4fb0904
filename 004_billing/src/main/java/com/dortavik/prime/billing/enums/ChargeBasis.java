package com.dortavik.prime.billing.enums;

public enum ChargeBasis {
  PER_TRIP("Per Trip"), HIGHER_OF_WEIGHT_OR_VEHICLE_CAPACITY("Higher of Weight or Vehicle Capacity"),
  CUSTOM("Custom");

  /**
   * This is the display label. valueOf() expects the constant name, not this text.
   */
  private String str;

  ChargeBasis(String str) {
    this.str = str;
  }

  public String getStr() {
    return str;
  }

  /**
   * Finds the constant by its display label, for example "Per Trip" gives PER_TRIP. Returns null
   * for a label no constant has.
   */
  public static ChargeBasis map(String str) {
    for (ChargeBasis chargeBasis : values()) {
      if (chargeBasis.str.equals(str)) {
        return chargeBasis;
      }
    }
    return null;
  }
}
