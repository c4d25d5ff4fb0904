/*
 * Extends a node description with activity plan data: plan and tracking ids, node status, pilot
 * role, sequence and client code. Each constructor builds the inherited node part from a different
 * source and fills only some of the extra fields, leaving the rest null.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.enums.node.NodeStatus;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class ActivityPlanDto extends NodeDto {

  private static final long serialVersionUID = 1653652925444L;

  /**
   * Lombok's class-level getters and setters cover these package-private fields as well.
   */
  Long activityPlanId;
  NodeStatus nodeStatus;
  Long vehicleNodeTrackingId;
  PilotRole pilotRole;
  Integer sequence;
  String clientCode;

  /**
   * Leaves the plan id, tracking id, sequence and client code null.
   */
  public ActivityPlanDto(NodeDto nodeDto, PilotRole pilotRole, NodeStatus nodeStatus) {
    super(nodeDto);
    this.pilotRole = pilotRole;
    this.nodeStatus = nodeStatus;
  }

  /**
   * Uses the plan's node id and type with the caller's display name for the node part; pilotRole
   * and clientCode stay null.
   */
  public ActivityPlanDto(PilotActivityPlan activityPlan, String displayName) {
    super(new NodeDto(activityPlan.getNodeId(), activityPlan.getNodeType(), displayName));
    this.vehicleNodeTrackingId = activityPlan.getVehicleNodeTrackingId();
    this.activityPlanId = activityPlan.getId();
    this.sequence = activityPlan.getNodeSequence();
    this.nodeStatus = activityPlan.getNodeStatus();
  }

  public ActivityPlanDto(VehicleNodeTrackingDto vehicleNodeTrackingDto, PilotRole pilotRole) {
    super(vehicleNodeTrackingDto);
    this.vehicleNodeTrackingId = vehicleNodeTrackingDto.getId();
    this.pilotRole = pilotRole;
    // Left is checked before reached, so a tracking that has both left and reached gets LEFT, and
    // one with neither gets NOT_REACHED.
    if (vehicleNodeTrackingDto.hasLeft()) {
      nodeStatus = NodeStatus.LEFT;
    } else if (vehicleNodeTrackingDto.hasReached()) {
      nodeStatus = NodeStatus.REACHED;
    } else {
      nodeStatus = NodeStatus.NOT_REACHED;
    }
  }

}
