/*
 * Petrol and diesel prices for one entry in a fuel price list.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.events.vyom;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Builder
public class FuelPrices {
  /**
   * Boxed Doubles, so a missing price stays null rather than 0.0.
   */
  private Double petrol_price;
  private Double diesel_price;

  /**
   * The hand-written accessors keep the underscored names, so the property names are petrol_price
   * and diesel_price.
   */
  public Double getPetrol_price() {
    return petrol_price;
  }

  public Double getDiesel_price() {
    return diesel_price;
  }

  public void setPetrol_price(Double petrol_price) {
    this.petrol_price = petrol_price;
  }

  public void setDiesel_price(Double diesel_price) {
    this.diesel_price = diesel_price;
  }
}
