/*
 * Contract for building simulated activity plans for a pilot and for saving them. Plans are built
 * either from a tracked vehicle node or from start and end nodes with an arrival time.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.dto.VehicleNodeTrackingDTO;
import com.dortavik.prime.tracking.pilot.common.model.mysql.SimulatedPilotActivityPlan;

import java.util.List;

import org.joda.time.DateTime;

public interface SimulatedPilotActivityPlanService {
  List<SimulatedPilotActivityPlan> createSimulatedPlans(VehicleNodeTrackingDTO vnt, Long pilotId,
      String employmentType);

  List<SimulatedPilotActivityPlan> createSimulatedPlans(NodeDto startNodeId, NodeDto endNodeId,DateTime ata,
      Long pilotId, Long activityId, String employmentType);

  void save(List<SimulatedPilotActivityPlan> simulatedPilotActivityPlans);

}
