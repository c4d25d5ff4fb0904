/*
 * Holds the incoming and outgoing pilot as UserDto values. Both stay null under the no-arg
 * constructor.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilot;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({ "incomingPilot",
    "outgoingPilot" })))
public class DrivingPilotsInfo {
    private UserDto incomingPilot;

    private UserDto outgoingPilot;
}
