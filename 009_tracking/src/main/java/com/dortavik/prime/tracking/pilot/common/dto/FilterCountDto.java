/*
 * Holds five nullable Long counts, one per pilot filter bucket, with Lombok-generated getters,
 * setters and constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class FilterCountDto {
    Long all;
    Long availableAtHub;
    Long availableAtOtherHub;
    Long availableGuests;
    Long onLeave;
}
