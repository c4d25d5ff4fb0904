/*
 * Carries one journey node's identity, position and trip timing between tracking components, with
 * Lombok generating accessors, a builder, both constructors and toString. The static equals
 * matches descriptors on node type and id alone, ignoring coordinates, times and journey fields.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class NodeDescriptorDTO {

  private Long nodeId;

  private NodeType nodeType;

  private Double latitude;

  private Double longitude;

  private String warehouseType;

  private Long tripStartTime;

  private Long vntOutTime;

  private Long vntInTime;

  private Long vntId;

  private Long journeyId;

  private JourneyType journeyType;

  private String serviceType;

  /**
   * When built through the builder without this field, it is set to FALSE rather than left null.
   */
  @Builder.Default
  private Boolean isNextTrip = Boolean.FALSE;

  // Two descriptors match when they point to the same node of the same type
  public static boolean equals(NodeDescriptorDTO n1, NodeDescriptorDTO n2) {
    // Types are checked first, so nodes of different types never reach the id check; both ids 5
    // with different types gives false. A null argument or a null nodeId on n1 throws
    // NullPointerException.
    return n1.getNodeType() == n2.getNodeType() && n1.getNodeId().equals(n2.getNodeId());
  }

}
