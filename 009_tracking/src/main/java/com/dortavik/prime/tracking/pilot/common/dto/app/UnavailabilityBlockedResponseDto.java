/*
 * Two lists of lite unavailability entries (start, end, status): one for applied unavailabilities
 * and one for vehicleOnTripUnavailability, made through Lombok's builder.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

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
@NoArgsConstructor
@AllArgsConstructor
public class UnavailabilityBlockedResponseDto {

  private List<UnavailabilityLiteResponseDto> appliedUnavailability;
  private List<UnavailabilityLiteResponseDto> vehicleOnTripUnavailability;

}
