/*
 * Input for validating a vehicle journey: journey id and type, tc and lr numbers, current
 * temperature, commodity and vehicle number; Lombok adds getters, setters, both constructors and a
 * builder.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class VehicleJourneyValidationRequestDTO {

  private Long journeyId;
  private JourneyType journeyType;
  private Long tcNumber;
  private Long lrNumber;
  /**
   * Boxed Double, so it can be left null.
   */
  private Double currentTemperature;
  private Long commodityId;
  private String vehicleNumber;
}
