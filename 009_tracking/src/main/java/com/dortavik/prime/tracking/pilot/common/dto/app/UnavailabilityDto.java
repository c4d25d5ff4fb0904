/*
 * The shared fields of an unavailability: id, Joda start and end times, remarks and reason.
 * UnavailabilityResponseDto and VehicleUnavailabilityDto extend it, and the Lombok builder
 * declared here covers only these five fields.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.dortavik.prime.tracking.pilot.common.enums.UnavailabilityReason;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Getter
@Builder
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class UnavailabilityDto {

  private Long id;
  private DateTime startTime;
  private DateTime endTime;
  private String remarks;
  private UnavailabilityReason unavailabilityReason;

}
