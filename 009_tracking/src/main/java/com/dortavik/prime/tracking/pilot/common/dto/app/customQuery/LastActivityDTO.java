/*
 * Holds the same pilot, node and activity fields as LastActivityCustomDTO, but with Long ids and
 * node types typed as the NodeType enum.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app.customQuery;

import com.dortavik.athena.utility.enums.NodeType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class LastActivityDTO {

  String pilotName;

  Long pilotId;

  Long startNodeId;

  NodeType startNodeType;

  Long endNodeId;

  NodeType endNodeType;

  Long activityId;

}
