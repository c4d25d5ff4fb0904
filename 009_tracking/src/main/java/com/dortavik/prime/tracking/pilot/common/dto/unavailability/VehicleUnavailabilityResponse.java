/*
 * Gathers a vehicle's unavailability entries over a start-to-end window, together with a list of
 * per-pilot unavailability responses that each carry their own mapping window.
 */
package com.dortavik.prime.tracking.pilot.common.dto.unavailability;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import org.joda.time.DateTime;

@Getter
@ToString
@AllArgsConstructor
@Builder
public class VehicleUnavailabilityResponse {

  private String vehicleNumber;

  private DateTime startTime;

  private DateTime endTime;

  private List<UnavailabilityDto> vehicleUnavailability;

  private List<MappedPilotUnavailabilityResponse> mappedPilotUnavailability;


}
