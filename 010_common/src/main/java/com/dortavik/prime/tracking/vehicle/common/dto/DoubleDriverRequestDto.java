/*
 * Request body holding the source and destination nodes, vehicle type and via nodes of a route,
 * all settable after construction.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.dortavik.prime.tracking.common.dto.NodeDto;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@ToString
@AllArgsConstructor(onConstructor=@__(@ConstructorProperties({"srcNode", "destNode", "vehicleType",
    "viaNodes"})))
@Setter
public class DoubleDriverRequestDto {
  private NodeDto srcNode;
  private NodeDto destNode;
  private String vehicleType;
  private List<NodeDto> viaNodes;
}
