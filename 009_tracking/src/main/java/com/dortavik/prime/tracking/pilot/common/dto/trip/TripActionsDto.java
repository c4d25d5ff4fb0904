/*
 * Extends the trip DTO with the lists of incoming and associated pilot action profiles, the
 * vehicle location and a dispatch time, all accessed through Lombok getters and setters.
 */
package com.dortavik.prime.tracking.pilot.common.dto.trip;

import com.dortavik.prime.tracking.pilot.common.dto.pilot.PilotActionsProfileDto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.joda.time.DateTime;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class TripActionsDto extends PilotManagementTripDto {

  private List<PilotActionsProfileDto> incomingPilots;
  private List<PilotActionsProfileDto> associatedPilots;
  private String vehicleLocation;
  /**
   * Package-private, unlike the other fields, but Lombok still generates a public getter and
   * setter for it.
   */
  DateTime dispatchTime;

}
