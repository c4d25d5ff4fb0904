/*
 * Defines a hiring step that, given one vehicle node tracking and a demand count, returns pilot
 * states to meet that demand. It works over the same node, tracking, trip-pilot, role and activity
 * maps that the allocation algorithm uses.
 */
package com.dortavik.prime.tracking.pilot.common.service.simulation.algo;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.dto.PilotStateDTO;
import com.dortavik.prime.tracking.pilot.common.dto.TripPilotDTO;
import com.dortavik.prime.tracking.pilot.common.dto.VehicleNodeTrackingDTO;
import com.dortavik.prime.tracking.pilot.common.dto.VehicleNodeTrackingPilotRoleDTO;
import com.dortavik.prime.tracking.pilot.common.dto.simulation.HomeAwayList;
import com.dortavik.prime.tracking.pilot.common.model.mysql.DummyPilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.SimulatedPilotActivityPlan;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface PilotHiringService {

  /**
   * demandForTrackingId is a primitive int count, not an id object. nodeMap has the same Set-keyed
   * shape as the TAT map in AllocationAlgoService, so a pair of nodes is found regardless of the
   * order it was built in.
   */
  List<PilotStateDTO> fullfillDemand(VehicleNodeTrackingDTO vehicleNodeTracking,
      int demandForTrackingId, Map<NodeDto, HomeAwayList> homeAwayMap,
      List<PilotStateDTO> onDutyPilot, Map<NodeDto, List<PilotStateDTO>> nodePilotMap,
      Map<NodeDto, Map<NodeDto, List<VehicleNodeTrackingDTO>>> trackingMap,
      Map<VehicleNodeTrackingDTO, List<TripPilotDTO>> tripPilotMap,
      Map<Set<NodeDto>, Map<NodeDto, Long>> nodeMap,
      Map<Long, List<VehicleNodeTrackingPilotRoleDTO>> pilotRoleMap,
      Map<Long, List<DummyPilotActivity>> dummyActivityMap,
      String description, Map<Long, List<SimulatedPilotActivityPlan>> activityPlanMap);


}
