/*
 * Bundles the inputs for a critical dispatch time request: a vehicle, its placement time, an
 * ordered waypoint list, the previous node and a no-entry flag.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.dortavik.prime.tracking.vehicle.common.dto.NodeDescriptorDTO;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class CriticalDispatchTimeRequestDTO {

  private String vehicleType;

  private String vehicleNumber;

  private Long placementTime;

  /**
   * Uses the same node type as previousNode; a builder leaves this list null unless it is set.
   */
  private List<NodeDescriptorDTO> waypoints;

  private NodeDescriptorDTO previousNode;

  private Boolean noEntryEnable;
}
