/*
 * Holds the filter for a detention query: a vehicle, a time window and an optional point, with a
 * flag saying whether the point filter applies.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import java.beans.ConstructorProperties;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

@Getter
@Builder
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"startTime", "endTime",
    "vehicleNumber", "latitude", "longitude", "enableLatLngFilter"})))
@NoArgsConstructor
@Setter
public class VehicleDetentionRequestDto {

  @NotNull
  private DateTime startTime;
  @NotNull
  private DateTime endTime;
  @NotNull
  private String vehicleNumber;
  // Optional, with no constraint here, so either may be null even when enableLatLngFilter is true.
  private Double latitude;
  private Double longitude;
  @NotNull
  private Boolean enableLatLngFilter;
}
