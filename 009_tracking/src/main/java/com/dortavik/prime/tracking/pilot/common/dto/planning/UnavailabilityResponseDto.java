/*
 * Reply pairing a vehicle number with pilot and vehicle unavailability end times and a duration
 * flag; it is built with the builder or setters.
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
public class UnavailabilityResponseDto {

  private String vehicleNumber;
  private Long pilotUnavailabilityEndTime;
  private Long vehicleUnavailabilityEndTime;
  /**
   * Boxed Boolean, so it is null rather than false when never set.
   */
  private Boolean isUnavailableForDuration;
}
