/*
 * Describes a pilot requirement: how many pilots, whether a driving pilot is needed, and which
 * PilotRole. The three-argument constructor goes through the setters and accepts null for every
 * argument, since all fields are boxed or reference types.
 */
package com.dortavik.prime.tracking.pilot.common.dto.simulation;

import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
public class RequiredPilots {
    Integer numPilotsRequired;
    Boolean isDrivingPilotRequired;
    PilotRole roleRequired;

    public RequiredPilots(Integer numPilotsRequired, Boolean isDrivingPilotRequired, PilotRole roleRequired) {
        this.setNumPilotsRequired(numPilotsRequired);
        this.setIsDrivingPilotRequired(isDrivingPilotRequired);
        this.setRoleRequired(roleRequired);
    }
}
