/*
 * Describes one pilot on a trip by id, role and whether they drive. The newAssigned flag starts
 * false and changes only through its setter.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@Getter
@Setter
public class TripPilotDTO {
  Long id;
  PilotRole role;
  boolean drivingPilot;
  boolean newAssigned = false;

  public TripPilotDTO(Long id, PilotRole role, boolean drivingPilot) {
    this.id = id;
    this.role = role;
    this.drivingPilot = drivingPilot;
  }
}
