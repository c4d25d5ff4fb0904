/*
 * Describes one pilot on a trip: identity and contact fields, role, state, three Boolean flags and
 * a QR string. It has only Lombok accessors and the implicit empty constructor, so every field
 * starts null.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.dortavik.prime.tracking.common.enums.PilotState;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class TripPilotDTO {
    private Long id;
    private String firstName;
    private String lastName;
    private String contactNo;
    private String empCode;
    private PilotRole role;
    private PilotState pilotState;
    private Boolean drivingPilot;
    private Boolean scanned;
    private Boolean ended;
    private String qrString;
}
