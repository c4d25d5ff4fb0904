/*
 * Holds the same last-activity fields as LastActivityCustomDTO, but with Long identifiers and
 * NodeType enum values for the start and end nodes, and with Lombok generating accessors, builder
 * and constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.dortavik.athena.utility.enums.NodeType;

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
@Builder
@AllArgsConstructor
public class LastActivityDTO {

  String pilotName;

  Long pilotId;

  Long startNodeId;

  NodeType startNodeType;

  Long endNodeId;

  NodeType endNodeType;

  Long activityId;
}
