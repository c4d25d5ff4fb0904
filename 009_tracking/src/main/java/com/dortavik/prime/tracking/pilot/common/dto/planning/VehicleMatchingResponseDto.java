/*
 * Per-vehicle answer giving the vehicle number and a nullable availability flag.
 */
package com.dortavik.prime.tracking.pilot.common.dto.planning;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class VehicleMatchingResponseDto {

  private String vehicleNumber;
  private Boolean isAvailable;
}
