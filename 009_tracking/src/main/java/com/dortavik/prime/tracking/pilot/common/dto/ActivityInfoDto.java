/*
 * Holds a pilot activity's identifiers, start and end nodes and Joda start and end timestamps,
 * with Lombok accessors, a builder and a toString.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.common.dto.NodeDto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ActivityInfoDto {

    private Long activityId;
    private Long pilotId;
    private Long tripId;
    private NodeDto startNode;
    private NodeDto endNode;
    private DateTime startTimestamp;
    private DateTime endTimestamp;

}
