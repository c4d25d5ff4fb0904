/*
 * Fuel request fields: pump id, Float fill target and amount, Integer required amount, remarks;
 * Lombok adds accessors, builder and constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vehicle;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class VehicleFuelRequestDTO {

  private Long fuelPumpId;
  private Float fillingUpto;
  private Float fillingAmount;
  private Integer requiredAmount;
  private String remarks;

}
