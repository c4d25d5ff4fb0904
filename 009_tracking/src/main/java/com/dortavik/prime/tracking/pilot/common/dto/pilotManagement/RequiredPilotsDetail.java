/*
 * Describes a pilot requirement as a count, a driving flag and a role. The three-argument
 * constructor sends each value through its Lombok setter, and the empty constructor leaves all
 * three null.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilotManagement;

import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString
public class RequiredPilotsDetail {

  Integer numPilotsRequired;
  Boolean isDrivingPilotRequired;
  PilotRole roleRequired;

  public RequiredPilotsDetail(Integer numPilotsRequired, Boolean isDrivingPilotRequired,
                              PilotRole roleRequired) {
    this.setNumPilotsRequired(numPilotsRequired);
    this.setIsDrivingPilotRequired(isDrivingPilotRequired);
    this.setRoleRequired(roleRequired);
  }
}
