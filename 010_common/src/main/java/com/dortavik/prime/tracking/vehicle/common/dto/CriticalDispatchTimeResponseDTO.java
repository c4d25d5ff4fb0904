/*
 * Holds one node's critical dispatch result: node id and type, estimated departure, waiting time
 * and two flags.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.dortavik.athena.utility.enums.NodeType;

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
public class CriticalDispatchTimeResponseDTO {

  private Long nodeId;

  private NodeType nodeType;

  private Long nodeEstimatedTimeDeparture;

  private Long waitingTime;

  /**
   * A Boolean wrapper, so null (flag never set) is distinct from false.
   */
  private Boolean defaultWaitingTime;

  private Boolean isNodeHold;
}
