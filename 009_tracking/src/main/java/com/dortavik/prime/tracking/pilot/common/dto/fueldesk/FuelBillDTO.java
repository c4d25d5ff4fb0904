/*
 * Describes one fuel bill: its ids, the bill number, vehicle, fueling time, rate, quantity,
 * amount, pump and bill link.
 */
package com.dortavik.prime.tracking.pilot.common.dto.fueldesk;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

/**
 * The ConstructorProperties names the all-args parameters in field declaration order so frameworks
 * can bind them by name. Reordering the fields without updating this list would pair values with
 * the wrong names.
 */
@Getter
@Setter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({
    "billId", "fuelBillImageId", "billNumber", "vehicleNumber", "fuelingTimestamp", "fuelRate",
    "fuelingQty", "fuelingAmount", "pumpId", "billUrl"})))
@NoArgsConstructor
@ToString
public class FuelBillDTO {

  private Long billId;
  private Long fuelBillImageId;
  private String billNumber;
  private String vehicleNumber;
  private DateTime fuelingTimestamp;
  private Double fuelRate;
  private Double fuelingQty;
  private Double fuelingAmount;
  private Long pumpId;
  private String billUrl;
}
