package com.dortavik.prime.tracking.vehicle.common.dto;

import java.math.BigInteger;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * <p>
 * Represents the result object after a vehicle change at a node for a trip
 * </p>
 */

@AllArgsConstructor
@NoArgsConstructor
@Setter
@Getter
@Builder
public class VehicleChangeResultDTO {

  private BigInteger lineHaulTripId;

  private String vehicleNumber;

  /**
   * The all-args constructor follows field order, so swapping the two BigInteger timestamps would
   * silently exchange their values.
   */
  private BigInteger lastUpdatedTimestamp;

  private BigInteger placementTimestamp;
}
