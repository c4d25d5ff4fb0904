/*
 * Pairs a vehicle number and placement timestamp from before a planned change with the suggested
 * replacements, plus flags saying which changes apply; Lombok adds private fields, accessors,
 * toString and both constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vehicle;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@NoArgsConstructor
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Setter
@ToString
public class PlannedVehicleChangeRequestDTO {

    String previousVehicleNumber;
    Long previousPlacementTimestamp;
    String reason;
    String additionalReason;
    String suggestedVehicleNumber;
    Long updatedPlacementTimestamp;
    /**
     * These flags are boxed Booleans, so an unset value is null rather than false and callers must
     * handle both.
     */
    Boolean isVehicleChangeRequired;
    Boolean isPlacementTimeChangeRequired;
    Boolean stateBlockedStatus;
    Long btrfDeleteJourneyId;
    Boolean isBtrfCreationRequired;

}
