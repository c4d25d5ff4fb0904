/*
 * Carries the inputs for creating a dry-run WOV for a pilot: start and end nodes, a start time and
 * a free-text creation reason. It is filled through the Lombok builder or setters.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.prime.tracking.common.dto.NodeDto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class DryRunWOVCreationDto {

    private Long pilotId;
    private NodeDto startNode;
    private NodeDto endNode;
    private DateTime startTime;
    private String creationReason;
}
