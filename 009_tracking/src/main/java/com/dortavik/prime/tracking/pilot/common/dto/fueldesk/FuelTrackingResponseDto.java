/*
 * Reports fuel tracking for a vehicle journey: the request's keys, the current fuel value, maximum
 * capacity and per-node results. Lombok's builder, the constructors and the accessors allow it to
 * be filled.
 */
package com.dortavik.prime.tracking.pilot.common.dto.fueldesk;

import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class FuelTrackingResponseDto {
  private String vehicleNumber;
  private JourneyType journeyType;
  private Long journeyId;
  private Boolean noFuelRequired;
  private Float currFuelValue;
  private Integer maxFuelCapacity;
  private String tripHash;
  /**
   * Package-private, yet the class-level getter and setter still give it public accessors, and the
   * builder covers it too.
   */
  List<FuelNodeTrackingResponseDto> fuelNodeTrackingResponseDtoList;


}
