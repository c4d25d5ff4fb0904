/*
 * Holds one fuel-tracking request for a vehicle journey: vehicle and journey keys, a no-fuel flag,
 * a trip hash and per-node request entries, with Lombok accessors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.fueldesk;

import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class FuelTrackingRequestDto {
  private String vehicleNumber;
  private JourneyType journeyType;
  private Long journeyId;
  private Boolean noFuelRequired;
  private String tripHash;
  /**
   * Per-node fuel requests; Lombok adds no null check, so this list may be null.
   */
  private List<FuelNodeTrackingRequestDto> fuelNodeTrackingRequestDtoList;
}
