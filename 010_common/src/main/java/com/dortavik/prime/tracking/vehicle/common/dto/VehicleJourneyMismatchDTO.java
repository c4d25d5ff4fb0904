/*
 * Mutable bean describing one journey by id, JourneyType, client, route, commodity, current
 * temperature, creator id and vehicle number; the all-args constructor follows that field order.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class VehicleJourneyMismatchDTO {

  private Long journeyId;
  private JourneyType journeyType;
  private String clientCode;
  private String routeName;
  private String commodityName;
  private Double currentTemperature;
  private Long createdById;
  private String vehicleNumber;

}
