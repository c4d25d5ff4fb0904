/*
 * Carries a trip id with its route display text and vehicle number, all settable. Unknown JSON
 * properties are skipped when it is deserialized.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app.cashless;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Builder
@Setter
@Getter
@ToString
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class KharchaLogSectionDto {
  private Long tripId;
  private String routeDisplay;
  private String vehicleNumber;

}
