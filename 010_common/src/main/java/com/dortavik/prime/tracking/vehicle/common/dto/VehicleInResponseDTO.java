package com.dortavik.prime.tracking.vehicle.common.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * <p>
 * Represents the result object after a vehicle_in_out api call
 * </p>
 */

@AllArgsConstructor
@NoArgsConstructor
@Setter
@Getter
@Builder
public class VehicleInResponseDTO {

  private Long vehicleNodeTrackingId;

  private Long vehicleNodeInTimestamp;

  private Long vehicleNodeOutTimestamp;

  /**
   * This Boolean is null when never set, and unboxing it then throws a NullPointerException.
   */
  private Boolean success;

  private String message;
}
