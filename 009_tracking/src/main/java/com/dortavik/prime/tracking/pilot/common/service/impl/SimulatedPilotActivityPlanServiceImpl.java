package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.dto.VehicleNodeTrackingDTO;
import com.dortavik.prime.tracking.pilot.common.model.mysql.SimulatedPilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.SimulatedPilotActivityPlanRepository;
import com.dortavik.prime.tracking.pilot.common.service.SimulatedPilotActivityPlanService;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SimulatedPilotActivityPlanServiceImpl implements SimulatedPilotActivityPlanService {

  @Autowired
  SimulatedPilotActivityPlanRepository simulatedPilotActivityPlanRepository;


  @Override
  public List<SimulatedPilotActivityPlan> createSimulatedPlans(
      VehicleNodeTrackingDTO tracking,
      Long planKey, String thisRunId) {
    List<VehicleNodeTrackingDto> orderedNodes = tracking.getOrderedNodes();
    List<SimulatedPilotActivityPlan> plans = new ArrayList<>();
    // Sequence numbers follow list order from 0, so the third node gets 2. An empty node list
    // gives an empty plan list.
    Integer nodeSequence = 0;
    for (VehicleNodeTrackingDto node : orderedNodes) {

      plans.add(new SimulatedPilotActivityPlan(planKey, node, nodeSequence++, thisRunId));
    }
    return plans;
  }

  /**
   * Creates 2 entries for a SPK/VN given a dry-run source, dest, start, end times
   *
   * @param dryRunSourceNode The source node
   * @param dryRunDestinationNode The destination node
   * @param dryRunStartTime The start time
   * @param dryRunEndTime The end time
   * @param planKey The plan key
   * @param thisRunId The run id
   * @return List of simulated activity plans
   */
  @Override
  public List<SimulatedPilotActivityPlan> createSimulatedPlans(NodeDto dryRunSourceNode,
      NodeDto dryRunDestinationNode, DateTime dryRunStartTime, Long dryRunEndTime, Long planKey,
                                                               String thisRunId) {
    List<SimulatedPilotActivityPlan> plans = new ArrayList<>();
    // The source entry sets only the start time and leaves the end slot null.
    plans.add(new SimulatedPilotActivityPlan(planKey, dryRunSourceNode, null, dryRunStartTime, 0,
        thisRunId));
    plans.add(new SimulatedPilotActivityPlan(planKey, dryRunDestinationNode,
        new DateTime(dryRunEndTime), null, 1, thisRunId));
    return plans;
  }

  @Override
  public void save(List<SimulatedPilotActivityPlan> simulatedPilotActivityPlans) {
    // All plans in the list are saved through one repository call.
    simulatedPilotActivityPlanRepository.saveAll(simulatedPilotActivityPlans);
  }
}
