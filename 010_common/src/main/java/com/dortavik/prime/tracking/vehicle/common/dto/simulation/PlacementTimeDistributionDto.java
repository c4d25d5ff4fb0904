/*
 * Describes one placement-time window with business type, client and hub codes, start and end
 * times and a percentage, via Lombok accessors, builder, constructors and toString.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.simulation;

import com.dortavik.prime.tracking.common.enums.vehicle.ClientBusinessType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class PlacementTimeDistributionDto {

  private ClientBusinessType businessType;
  private String clientCode;
  private String hubCode;
  private Long startTimeMillis; // in millis
  private Long endTimeMillis;
  /**
   * Nothing here keeps start before end or bounds the percentage.
   */
  private Double percentage;

}
