/*
 * Carries a fleet owner's accept-or-reject decision on a trip for one pilot, with an optional
 * reason id or free-text reason. Jackson skips unknown JSON fields, and Bean Validation requires
 * pilotId and actionType.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.pilot.common.enums.FleetOwnerTripActionType;
import com.dortavik.prime.tracking.pilot.common.enums.PilotTripActionType;

import java.util.Optional;

import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class FleetOwnerTripAcceptRejectRequestDto {
    @NotNull
    private Long pilotId;

    @NotNull
    private FleetOwnerTripActionType actionType;

    private Long reasonId;

    private String customReason;

    /**
     * Maps the owner action onto the matching pilot action. Any other value, including a null
     * actionType, gives empty, because == on enums never throws.
     */
    public Optional<PilotTripActionType> getPilotTripActionType() {
        if (actionType == FleetOwnerTripActionType.ACCEPT_TRIP) {
            return Optional.of(PilotTripActionType.ACCEPT_TRIP);
        }
        if (actionType == FleetOwnerTripActionType.REJECT_TRIP) {
            return Optional.of(PilotTripActionType.REJECT_TRIP);
        }
        return Optional.empty();
    }
}
