/*
 * Spring Data builds each query from its method name, and each returns the newest active row
 * (highest createdTimestamp with isActive true) for an activity, node id and node type. Two of the
 * methods match the given pilot state and two exclude it.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.activity;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.enums.PilotState;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityHistory;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PilotActivityHistoryRepository extends
    JpaRepository<PilotActivityHistory, Long> {

  PilotActivityHistory findTop1ByActivityIdAndNodeIdAndNodeTypeAndPilotStateAndIsActiveTrueOrderByCreatedTimestampDesc(
      Long activityId, Long nodeId, NodeType nodeType, PilotState pilotState);

  PilotActivityHistory findTop1ByActivityIdAndNodeIdAndNodeTypeAndPilotStateNotAndIsActiveTrueOrderByCreatedTimestampDesc(
      Long activityId, Long nodeId, NodeType nodeType, PilotState pilotState);

  /**
   * Adds vehicleNodeTrackingId to the match. When no row qualifies, the method returns null.
   */
  PilotActivityHistory findTop1ByActivityIdAndVehicleNodeTrackingIdAndNodeIdAndNodeTypeAndPilotStateAndIsActiveTrueOrderByCreatedTimestampDesc(
      Long activityId, Long vehicleNodeTrackingId, Long nodeId, NodeType nodeType,
      PilotState pilotState);

  PilotActivityHistory findTop1ByActivityIdAndVehicleNodeTrackingIdAndNodeIdAndNodeTypeAndPilotStateNotAndIsActiveTrueOrderByCreatedTimestampDesc(
      Long activityId, Long vehicleNodeTrackingId, Long nodeId, NodeType nodeType,
      PilotState pilotState);

}
