/*
 * Request body naming a vehicle and the timestamp it was unloaded. JSON fields the class does not
 * declare are ignored rather than rejected.
 */
package com.dortavik.prime.tracking.pilot.common.dto.planning;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.validation.constraints.NotNull;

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
@JsonIgnoreProperties(ignoreUnknown = true)
public class UnavailabilityRequestDto {

  @NotNull(message = "Vehicle Number cannot be null") private String vehicleNumber;

  @NotNull(message = "Unloaded Timestamp cannot be null") private Long unloadedTimeStamp;
}
