/*
 * Event with a date and a list of per-state fuel prices, on top of the fields of VehicleBaseEvent.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.events.vyom;

import com.dortavik.prime.tracking.pilot.common.dto.events.VehicleBaseEvent;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.joda.time.DateTime;

/**
 * The builder and all-args constructor cover only fuelPriceDate and fuelPrices. Inherited fields
 * are not part of them.
 */
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class OnFuelPricesEvent extends VehicleBaseEvent {
  protected DateTime fuelPriceDate;
  /**
   * Package-private, unlike the protected date. The list is stored as given, so changes to it by
   * the caller show here.
   */
  List<FuelStates> fuelPrices;

  public DateTime getFuelPriceDate() {
    return fuelPriceDate;
  }

  public List<FuelStates> getFuelPrices() {
    return fuelPrices;
  }

  public void setFuelPriceDate(DateTime fuelPriceDate) {
    this.fuelPriceDate = fuelPriceDate;
  }

  public void setFuelPrices(List<FuelStates> fuelPrices) {
    this.fuelPrices = fuelPrices;
  }
}
