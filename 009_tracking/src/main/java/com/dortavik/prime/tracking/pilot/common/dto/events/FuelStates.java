/*
 * Pairs a state's code and name with its FuelPrices. Lombok's builder or constructors create it,
 * and its getters are written by hand.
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
public class FuelStates {
  private String stateCode;

  private String stateName;

  /**
   * Nested FuelPrices object holding this state's petrol and diesel prices.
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
}
