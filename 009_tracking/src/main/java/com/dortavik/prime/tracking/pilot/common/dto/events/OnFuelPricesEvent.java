/*
 * Vehicle event carrying a dated list of per-state fuel prices, with Lombok builder, constructors
 * and accessors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.events;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

@AllArgsConstructor
@Builder
@NoArgsConstructor
@Getter
@Setter
public class OnFuelPricesEvent extends VehicleBaseEvent {

  protected DateTime fuelPriceDate;
  /**
   * Package-private, unlike the protected date field; Lombok still generates its getter and
   * setter.
   */
  List<FuelStates> fuelPrices;
}
