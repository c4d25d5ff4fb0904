/*
 * Read-only holder, filled through its all-args constructor, that pairs one pilot id with a
 * mapping window's start and end and that pilot's unavailability entries.
 */
package com.dortavik.prime.tracking.pilot.common.dto.unavailability;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;
import org.joda.time.DateTime;

@Getter
@ToString
@AllArgsConstructor
public class MappedPilotUnavailabilityResponse {

  private Long pilotId;

  private DateTime mappingStartTime;

  private DateTime mappingEndTime;

  private List<UnavailabilityDto> pilotUnavailability;

}
