/*
 * Carries planned-vehicle data as plain values: the ids and placement timestamp are BigInteger,
 * and journey type, vehicle type and commodity nature are free strings.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import java.math.BigInteger;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class PlannedVehicleInfoPlaceHolderDTO {

  private String vehicleNumber;
  private BigInteger journeyId;
  private BigInteger vehicleNodeTrackingId;
  private String journeyType;
  private BigInteger placementTimestamp;
  private String vehicleType;
  private String commodityNature;
}
