/*
 * Petrol and diesel prices. Lombok supplies the constructors, a builder and setters, while the
 * getters are written by hand and keep the underscore field names.
 */
package com.dortavik.prime.tracking.pilot.common.dto.events;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@Builder
@NoArgsConstructor
@Setter
public class FuelPrices {
  private Double petrol_price;
  private Double diesel_price;

  public Double getPetrol_price() {
    return petrol_price;
  }

  public Double getDiesel_price() {
    return diesel_price;
  }
}
