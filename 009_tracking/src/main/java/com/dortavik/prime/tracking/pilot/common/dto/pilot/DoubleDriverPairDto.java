/*
 * Describes a source and destination node pair, each with a node type, together with a vehicle
 * type and a state code. It can be built with the Lombok builder, the all-args constructor or
 * setters.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilot;

import com.dortavik.athena.utility.enums.NodeType;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({ "sourceNodeId", "sourceNodeType",
    "destinationNodeId", "destinationNodeType", "vehicleType", "stateCode" })))
@NoArgsConstructor
@Builder
public class DoubleDriverPairDto {

  private Long sourceNodeId;
  private NodeType sourceNodeType;
  private Long destinationNodeId;
  private NodeType destinationNodeType;
  private String vehicleType;
  private String stateCode;

}
