/*
 * Holds a live trip snapshot: the completion percentage and the current, minimum and maximum
 * temperatures, with Lombok accessors, builder and constructors.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TripCurrentStateDto {

    private Integer tripCompletionPercentage;
    private Float currentTemperature;
    private Float minimumTemperature;
    private Float maximumTemperature;

}
