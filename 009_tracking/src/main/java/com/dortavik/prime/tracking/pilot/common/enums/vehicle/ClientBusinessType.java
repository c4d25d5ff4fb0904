/*
 * Defines client business types, each with a display label and a numeric owner id. A static lookup
 * turns an owner id back into a type, and toString gives the label rather than the constant name.
 */
package com.dortavik.prime.tracking.pilot.common.enums.vehicle;

public enum ClientBusinessType {
  ECOM("Ecom", 1L),
  NON_ECOM("Non-Ecom", 3L),
  GREEN("Green", 2L),
  INDUSTRIAL("Industrial", 3L),
  RZM("Zoom", 4L),
  TRF("TRF", null),
  UNKNOWN("Unknown", -1L);

  private final String displayString;
  private final Long businessOwnerId;

  ClientBusinessType(final String displayString, final Long businessOwnerId) {
    this.displayString = displayString;
    this.businessOwnerId = businessOwnerId;
  }

  public static ClientBusinessType getClientBusinessTypeFromBusinessOwnerId(
      Long businessOwnerId) {
    // A null id gives UNKNOWN, not TRF, even though TRF's own id is null.
    if (businessOwnerId == null) {
      return ClientBusinessType.UNKNOWN;
    }
    switch (businessOwnerId.intValue()) {
      case 1: {
        return ClientBusinessType.ECOM;
      }
      case 2: {
        return ClientBusinessType.GREEN;
      }
      // Id 3 gives INDUSTRIAL, so NON_ECOM, which also has id 3, is never returned by this lookup.
      case 3: {
        return ClientBusinessType.INDUSTRIAL;
      }
      case 4: {
        return ClientBusinessType.RZM;
      }
      default: {
        return ClientBusinessType.UNKNOWN;
      }
    }
  }

  @Override
  public String toString() {
    return displayString;
  }

  public Long getBusinessOwnerId() {
    return businessOwnerId;
  }
}
