/*
 * Lombok generates only a no-argument constructor, getters and toString for this movement span, so
 * this class itself offers no way to set its fields.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.joda.time.DateTime;

@NoArgsConstructor
@Getter
@ToString
public class SourceMovementDto {
    private String sourceId;
    private Double latitude;
    private Double longitude;
    private String locationCode;
    private DateTime startTime;
    private DateTime endTime;
    private String movementStatus;
    private Integer duration;
}
