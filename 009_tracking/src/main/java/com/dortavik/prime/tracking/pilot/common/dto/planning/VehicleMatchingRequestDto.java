/*
 * Request asking whether a list of vehicles is available between a placement time and an unloaded
 * time, plus a placement buffer. Unlike the sibling DTOs it has no builder, so it is filled
 * through the all-args constructor or setters.
 */
package com.dortavik.prime.tracking.pilot.common.dto.planning;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class VehicleMatchingRequestDto {

  @NotEmpty(message = "Vehicle number cannot be null")
  private List<String> vehicleNumbers;

  @NotNull(message = "Placement Time cannot be null")
  private DateTime placementTimeStamp;

  @NotNull(message = "Unloaded Time cannot be null")
  private DateTime unloadedTimeStamp;

  @NotNull
  @Positive(message = "Placement buffer Time cannot be negative")
  private Long placementBufferTime;
}
