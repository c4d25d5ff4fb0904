/*
 * Wraps a single boxed state-blocked flag, which stays null until set; Lombok makes the field
 * private and adds accessors and both constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vehicle;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

@NoArgsConstructor
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Setter
public class StateBlockedVehicleDTO {

    Boolean stateBlockedStatus;
}
