/*
 * Maps each client business category to a display label and a business-owner id, and resolves an
 * owner id back to a category, with UNKNOWN as the fallback.
 */
package com.dortavik.prime.tracking.common.enums.vehicle;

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

  public static ClientBusinessType getClientBusinessTypeFromBusinessOwnerId(final Long businessOwnerId){
    if(null == businessOwnerId){
      return UNKNOWN;
    }
    // Only ids 1 to 4 resolve to a named category: 3 yields INDUSTRIAL even though NON_ECOM also
    // carries 3, and TRF, which has no id, is never returned.
    switch(businessOwnerId.intValue()){
      case 1:
        return ECOM;
      case 2:
        return GREEN;
      case 3:
        return INDUSTRIAL;
      case 4:
        return RZM;
      default:
        return UNKNOWN;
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
