package com.dortavik.prime.tracking.pilot.common.repository.mysql.activity;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.enums.PilotState;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityHistory;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Each finder returns the single newest active row, or null when none matches. Rows with equal
 * creation times come back in no fixed order.
 */
public interface PilotActivityHistoryRepository extends
    JpaRepository<PilotActivityHistory, Long> {

  /**
   * Arguments bind by position, so the first one filters activityId despite its name.
   */
  PilotActivityHistory findTop1ByActivityIdAndNodeIdAndNodeTypeAndPilotStateAndIsActiveTrueOrderByCreatedTimestampDesc(
      Long pseActivityId, Long nodeId, NodeType nodeType, PilotState pilotState);

  PilotActivityHistory findTop1ByActivityIdAndNodeIdAndNodeTypeAndPilotStateNotAndIsActiveTrueOrderByCreatedTimestampDesc(
      Long pseActivityId, Long nodeId, NodeType nodeType, PilotState pilotState);

  PilotActivityHistory findTop1ByActivityIdAndVehicleNodeTrackingIdAndNodeIdAndNodeTypeAndPilotStateAndIsActiveTrueOrderByCreatedTimestampDesc(
      Long pseActivityId, Long vehicleNodeTrackingId, Long nodeId, NodeType nodeType,
      PilotState pilotState);

  PilotActivityHistory findTop1ByActivityIdAndVehicleNodeTrackingIdAndNodeIdAndNodeTypeAndPilotStateNotAndIsActiveTrueOrderByCreatedTimestampDesc(
      Long pseActivityId, Long vehicleNodeTrackingId, Long nodeId, NodeType nodeType,
      PilotState pilotState);

}
