/*
 * Defines the pilot allocation algorithm used by the simulator. A run assigns pilots over vehicle
 * node trackings. The helpers cover dry runs, TAT lookups, placing pilots at a destination hub,
 * allocating chosen pilots and covering shortages. Several methods share the same keyed
 * collections (tripPilotMap, pilotRoleMap, dummyActivityMap and activityPlanMap), so one set of
 * state can be passed through a sequence of calls.
 */
package com.dortavik.prime.tracking.pilot.common.service.simulation.algo;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.constants.PilotAllocationConstant;
import com.dortavik.prime.tracking.pilot.common.dto.DryRunWOVDTO;
import com.dortavik.prime.tracking.pilot.common.dto.PilotStateDTO;
import com.dortavik.prime.tracking.pilot.common.dto.TripPilotDTO;
import com.dortavik.prime.tracking.pilot.common.dto.VehicleNodeTrackingDTO;
import com.dortavik.prime.tracking.pilot.common.dto.VehicleNodeTrackingPilotRoleDTO;
import com.dortavik.prime.tracking.pilot.common.dto.simulation.HomeAwayList;
import com.dortavik.prime.tracking.pilot.common.dto.simulation.RequiredPilots;
import com.dortavik.prime.tracking.pilot.common.enums.SimulatorMode;
import com.dortavik.prime.tracking.pilot.common.model.mysql.DummyPilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.SimulatedPilotActivityPlan;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

public interface AllocationAlgoService {

  /**
   * This method returns nothing, so any outcome can reach callers only through the passed-in maps
   * and lists or through other state. tatMap is keyed by a Set of nodes, and Set equality ignores
   * order. For example, {A, B} and {B, A} find the same inner map, which goes from NodeDto to a
   * Long.
   */
  void run(List<VehicleNodeTrackingDTO> vehicleNodeTrackings,
      Map<VehicleNodeTrackingDTO, List<TripPilotDTO>> tripPilotMap,
      List<PilotStateDTO> pilotStates, SimulatorMode simulatorMode, DateTime scheduledTime,
      Map<NodeDto, List<PilotStateDTO>> nodePilotMap,
      Map<Long, List<VehicleNodeTrackingPilotRoleDTO>> pilotRoleMap,
      List<DryRunWOVDTO> dryRunWOVS, Map<Set<NodeDto>, Map<NodeDto, Long>> tatMap,
      Map<Long, List<DummyPilotActivity>> dummyActivityMap, String description,
      Boolean useHistory, Map<Long, List<SimulatedPilotActivityPlan>> activityPlanMap, DateTime endTime);


  /**
   * Returns a boxed Long for a source and destination pair, so callers must allow for a null
   * result.
   */
  Long getTatForPilotDryRun(NodeDto source, NodeDto destination);

  /**
   * This method takes the same tripPilotMap, pilotRoleMap, dummyActivityMap and activityPlanMap as
   * run, so an allocation here can share state with a run. shouldCreateDummyActivity is a
   * primitive flag chosen by the caller.
   */
  void allocateSelectedPilots(VehicleNodeTrackingDTO vehicleNodeTracking,
      Map<VehicleNodeTrackingDTO, List<TripPilotDTO>> tripPilotMap, List<PilotStateDTO> assignedPilots,
      RequiredPilots requiredPilots, boolean shouldCreateDummyActivity,
      Map<Long, List<VehicleNodeTrackingPilotRoleDTO>> pilotRoleMap,
      Map<Long, List<DummyPilotActivity>> dummyActivityMap, String description,
      Map<Long, List<SimulatedPilotActivityPlan>> activityPlanMap);

  /**
   * The logger parameter is typed as Object, so any logger type compiles here. hiredPilotId is a
   * boxed Long passed separately from pilotState and may be null.
   */
  void logPilotWiseDummyActivityMap(Object logger, PilotStateDTO pilotState,
      Map<Long, List<DummyPilotActivity>> dummyActivityMap, String description,
      NodeDto source, NodeDto destination, DateTime dateTime,
      Long hiredPilotId, Map<Long, List<SimulatedPilotActivityPlan>> activityPlanMap);

  /**
   * trackingMap is nested twice by NodeDto, so one list of trackings sits under each pair of
   * nodes. For example, the list for source A and destination B is found at
   * trackingMap.get(A).get(B). The dry run type is an enum nested in PilotAllocationConstant, and
   * tatTime and dryRunTime are boxed Longs.
   */
  List<VehicleNodeTrackingDTO> findTrackingOnWhichDryRunCanBeInitiated
      (NodeDto source,
          NodeDto destination,
          PilotStateDTO pilotState,
          Map<NodeDto, Map<NodeDto, List<VehicleNodeTrackingDTO>>> trackingMap,
          Map<VehicleNodeTrackingDTO, List<TripPilotDTO>> tripPilotMap,
          PilotAllocationConstant.DRY_RUN_TYPE dryRunType, Long tatTime, Long dryRunTime);

  /**
   * homeAwayMap maps each NodeDto to a HomeAwayList. Since this method returns void, its effect
   * can only come through that map, the pilot state or other state.
   */
  void addPilotsToDestinationHub(PilotStateDTO pilotState, NodeDto hub, Map<NodeDto, HomeAwayList> homeAwayMap);

  /**
   * Takes the number of missing pilots as a primitive int and returns a list of pilot states. It
   * works over the same shared maps as the other methods, plus the SimulatorMode and a reference
   * DateTime.
   */
  List<PilotStateDTO> createShortageDryRuns(int shortageCount,
      VehicleNodeTrackingDTO vehicleNodeTracking, Map<NodeDto, HomeAwayList> homeAwayMap,
      Map<VehicleNodeTrackingDTO, List<TripPilotDTO>> tripPilotMap,
      Map<NodeDto, Map<NodeDto, List<VehicleNodeTrackingDTO>>> trackingMap,
      DateTime dateTime, Map<Long, List<VehicleNodeTrackingPilotRoleDTO>> pilotRoleMap, SimulatorMode simulatorMode,
      Map<Long, List<DummyPilotActivity>> dummyActivityMap, String description,
      Map<Long, List<SimulatedPilotActivityPlan>> activityPlanMap);

}
