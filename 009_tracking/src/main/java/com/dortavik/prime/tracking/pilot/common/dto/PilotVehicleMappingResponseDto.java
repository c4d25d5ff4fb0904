/*
 * Holds one pilot-to-vehicle mapping for a response, with Lombok generating accessors, builder,
 * toString and both constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Getter
@Setter
@ToString
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class PilotVehicleMappingResponseDto {

  private Long id;

  private Long pilotId;

  private String vehicleNumber;

  /**
   * Joda DateTime values carry their own time zone along with the instant.
   */
  private DateTime mappedStartTime;

  private DateTime mappedEndTime;
}
