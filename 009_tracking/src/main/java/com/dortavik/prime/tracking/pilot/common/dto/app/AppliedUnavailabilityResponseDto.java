/*
 * Response carrying applied and previous unavailability lists with the pilot name and vehicle
 * number.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class AppliedUnavailabilityResponseDto {
  /**
   * Both lists have package access, unlike the private strings, but Lombok still generates their
   * getters and setters.
   */
  List<UnavailabilityResponseDto> appliedUnavailabilities;
  List<UnavailabilityResponseDto> previousUnavailabilities;
  private String pilotName;
  private String vehicleNumber;
}
