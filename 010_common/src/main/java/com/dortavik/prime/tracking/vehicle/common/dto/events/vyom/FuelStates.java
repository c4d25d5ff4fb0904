/*
 * One state in a fuel price list: its code, its name and a FuelPrices holding petrol and diesel
 * prices.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.events.vyom;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * The builder sets stateCode, stateName and price. The all-args constructor takes them in that
 * order.
 */
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class FuelStates {
  private String stateCode;
  private String stateName;
  /**
   * Kept as a reference, not copied. It is null unless set by the constructor, the builder or
   * setPrice.
   */
  private FuelPrices price;

  public String getStateCode() {
    return stateCode;
  }

  public String getStateName() {
    return stateName;
  }

  public FuelPrices getPrice() {
    return price;
  }

  public void setStateCode(String stateCode) {
    this.stateCode = stateCode;
  }

  public void setStateName(String stateName) {
    this.stateName = stateName;
  }

  public void setPrice(FuelPrices price) {
    this.price = price;
  }
}
