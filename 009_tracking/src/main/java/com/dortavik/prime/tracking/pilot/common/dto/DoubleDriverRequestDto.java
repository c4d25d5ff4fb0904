/*
 * Describes a route as a source node, a destination node and an ordered list of via nodes, plus a
 * free-text vehicle type.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.prime.tracking.common.dto.NodeDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class DoubleDriverRequestDto {
    private NodeDto srcNode;

    private NodeDto destNode;

    private List<NodeDto> viaNodes;

    private String vehicleType;
}
