/*
 * Holds a request's status, a timestamp, and the prior vehicle and placement time. It is filled
 * through a Lombok builder or setters, and unset fields stay null.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.dortavik.prime.tracking.pilot.common.enums.vehicle.VehicleRequestStatus;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class VehicleRequestStatusInfoDTO {
  private VehicleRequestStatus vehicleRequestStatus;
  private Long requestConsiderableTimestamp;
  private String previousVehicleNumber;
  /**
   * This field is spelled with a capital S, unlike previousPlacementTimestamp in
   * VehicleRequestDTO, so its accessor is getPreviousPlacementTimeStamp.
   */
  private Long previousPlacementTimeStamp;
}
