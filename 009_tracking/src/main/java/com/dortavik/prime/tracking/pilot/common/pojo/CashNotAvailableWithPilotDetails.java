/*
 * Mutable holder, made through the builder or either constructor, that groups cash, advance and
 * trip-closure amounts with a notification type.
 */
package com.dortavik.prime.tracking.pilot.common.pojo;

import com.dortavik.prime.tracking.pilot.common.enums.PilotAppNotificationType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class CashNotAvailableWithPilotDetails {
    /**
     * These fields have package access; unset boxed values stay null.
     */
    Double cashNotAvailableWithPilot;
    String advanceReceivedAtHub;
    Double advanceAmount;
    Double expectedTripClosureAmount;
    Double tripClosureAmount;
    PilotAppNotificationType pilotAppNotificationType;
}
