/*
 * Describes a node by ID, type, coordinates, warehouse type and journey. Nodes are compared
 * through the static equals helper, which the pair descriptor relies on.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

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
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class NodeDescriptorDTO {

  private Long nodeId;
  private NodeType nodeType;
  private Double latitude;
  private Double longitude;
  private String warehouseType;
  private Long journeyId;
  /**
   * FALSE unless set, through the builder as well as the no-args constructor.
   */
  @Builder.Default
  private Boolean isNextTrip = Boolean.FALSE;

  /**
   * Static helper that leaves Object.equals unchanged; it matches only on node type and node ID,
   * ignoring coordinates, warehouse type, journey and next-trip flag. Null arguments or a null
   * nodeId on n1 throw NullPointerException.
   */
  public static boolean equals(NodeDescriptorDTO n1, NodeDescriptorDTO n2) {
    return n1.getNodeType() == n2.getNodeType()
        && n1.getNodeId().equals(n2.getNodeId());
  }
}
