/*
 * Holds two Joda DateTime values, one for placement and one for availability; Lombok makes the
 * fields private and adds accessors, a builder and no-argument and all-argument constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vehicle;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

import org.joda.time.DateTime;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public class PlacementAndAvailabilityTimeDto {
    DateTime placementTimestamp;
    DateTime availabilityTimestamp;

}
