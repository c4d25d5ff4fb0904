/*
 * Holds one travel duration in milliseconds and one distance in meters, both nullable.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class GoogleDistanceInfoDto {

    private Long durationInMillis;
    private Long distanceInMeters;
}
