/*
 * A vehicle unavailability: the inherited unavailability fields plus a pilot id and a vehicle
 * number. Unknown JSON properties are ignored when it is read, and its toString shows only these
 * two fields.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class VehicleUnavailabilityDto extends UnavailabilityDto {

  private Long pilotId;
  private String vehicleNumber;

}
