/*
 * Carries the same seven planned-vehicle fields as PlannedVehicleInfoPlaceHolderDTO, but typed.
 * The ids are Long, the placement time is a Joda DateTime, and the categories are enums. The
 * builder lets callers set only some fields.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.dortavik.prime.tracking.pilot.common.enums.CommodityNature;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.common.enums.vehicle.VehicleType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class PlannedVehicleNodeInfoDTO {

  private String vehicleNumber;
  /**
   * A Long holds at most 2^63−1, so a BigInteger id above that range has no exact value here.
   */
  private Long journeyId;
  private Long vehicleNodeTrackingId;
  private JourneyType journeyType;
  private DateTime placementTimestamp;
  private VehicleType vehicleType;
  private CommodityNature commodityNature;
}
