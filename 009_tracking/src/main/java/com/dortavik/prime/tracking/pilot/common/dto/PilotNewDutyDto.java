/*
 * Describes a newly offered duty by its report time, the deadline for accepting it and a GeoJSON
 * placement point. The duty is built through the Lombok builder or the all-args constructor.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;
import org.springframework.data.mongodb.core.geo.GeoJsonPoint;

@AllArgsConstructor
@Getter
@Setter
@Builder
@ToString
public class PilotNewDutyDto {
    private DateTime reportTime;
    private DateTime acceptByTime;
    private GeoJsonPoint placementLocation;
}
