/*
 * Wraps a vehicle unavailability record and a pilot unavailability record in one object, and
 * either may be left null. JSON reads ignore unknown fields and can use the no-args constructor
 * with setters or the named constructor, while Java callers can also use the builder.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotUnavailabilityDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.VehicleUnavailabilityDto;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@JsonIgnoreProperties(ignoreUnknown = true)
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"vehicleUnavailabilityDto",
    "pilotUnavailabilityDto"})))
@Getter
@Setter
@Builder
@ToString
public class PilotVehicleUnavailabilityDto {

  private VehicleUnavailabilityDto vehicleUnavailabilityDto;
  private PilotUnavailabilityDto pilotUnavailabilityDto;
}
