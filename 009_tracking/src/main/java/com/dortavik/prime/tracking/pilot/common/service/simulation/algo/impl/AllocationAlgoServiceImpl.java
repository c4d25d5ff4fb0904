/*
 * Simulates assigning pilots to vehicle trackings. run walks the trackings in ETD order, picks
 * pilots waiting at each tracking's source node, and appends them as TripPilotDTO entries to that
 * tracking's list in inputTrackingsMap. Each assignment moves the pilot between nodes in the
 * inputPilotMap supply pool and advances its allocatedTillTime and allocatedTillNode, so later
 * trackings see where and when the pilot is next free. Every assignment and every move without a
 * vehicle also appends a DummyPilotActivity and stores simulated plans under the shared static
 * PilotHiringServiceImpl.planKey, which is then incremented. In HIRING mode, shortfalls go to the
 * hiring service, and after driving allocation, pilots idling away from their parent node are sent
 * home.
 */
package com.dortavik.prime.tracking.pilot.common.service.simulation.algo.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.dto.HopPolylineDto;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.enums.PilotState;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.pojo.EnumReference;
import com.dortavik.prime.tracking.common.service.HopPolylineService;
import com.dortavik.prime.tracking.pilot.common.util.ListConversionUtils;
import com.dortavik.prime.tracking.pilot.common.constants.DutyConstant;
import com.dortavik.prime.tracking.pilot.common.constants.PilotAllocationConstant;
import com.dortavik.prime.tracking.pilot.common.dto.DryRunWOVDTO;
import com.dortavik.prime.tracking.pilot.common.dto.PilotStateDTO;
import com.dortavik.prime.tracking.pilot.common.dto.TripPilotDTO;
import com.dortavik.prime.tracking.pilot.common.dto.VehicleNodeTrackingDTO;
import com.dortavik.prime.tracking.pilot.common.dto.VehicleNodeTrackingPilotRoleDTO;
import com.dortavik.prime.tracking.pilot.common.dto.sectionWisePreference.SectionDto;
import com.dortavik.prime.tracking.pilot.common.dto.simulation.HomeAwayList;
import com.dortavik.prime.tracking.pilot.common.dto.simulation.RequiredPilots;
import com.dortavik.prime.tracking.pilot.common.enums.PilotInEligibleReason;
import com.dortavik.prime.tracking.pilot.common.enums.RunType;
import com.dortavik.prime.tracking.pilot.common.enums.SimulatorMode;
import com.dortavik.prime.tracking.pilot.common.enums.SortParameter;
import com.dortavik.prime.tracking.pilot.common.model.mongo.PilotAllocationTrackingDetailsLog;
import com.dortavik.prime.tracking.pilot.common.model.mysql.DummyPilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.SimulatedPilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.model.mysql.autoAllocation.SectionWisePilotPreference;
import com.dortavik.prime.tracking.pilot.common.repository.mongo.PilotAllocationTrackingDetailsLogRepository;
import com.dortavik.prime.tracking.pilot.common.service.PilotPriorityService;
import com.dortavik.prime.tracking.pilot.common.service.PilotRestService;
import com.dortavik.prime.tracking.pilot.common.service.SimulatedPilotActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.simulation.algo.AllocationAlgoService;
import com.dortavik.prime.tracking.pilot.common.service.simulation.algo.PilotHiringService;
import com.dortavik.prime.tracking.pilot.common.service.simulation.algo.PilotSelectionService;
import com.dortavik.prime.tracking.pilot.common.service.simulation.algo.SimulatorSortService;
import com.dortavik.prime.tracking.pilot.common.service.simulation.algo.SimulatorVehicleNodeTrackingService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring-managed service; every collaborator below is field-injected, and all run state travels
 * through the mutable maps and lists passed into each call rather than through instance fields.
 */
@Service
public class AllocationAlgoServiceImpl implements AllocationAlgoService {

  private static final Logger log = LoggerFactory.getLogger(AllocationAlgoServiceImpl.class);

  /**
   * Injected as the concrete simulator implementation; it builds the supply pool, computes the
   * required-pilot specification of a tracking and looks up home and away pilots at a hub.
   */
  @Autowired SimulatorPilotServiceImpl pilotService;

  @Autowired SimulatorSortService sortService;

  @Autowired SimulatorVehicleNodeTrackingService simulatorVehicleNodeTrackingService;

  @Autowired SimulatedPilotActivityPlanService simulatedPilotActivityPlanService;

  @Autowired PilotHiringService hiringService;

  @Autowired HopPolylineService hopPolylineService;

  @Autowired PilotSelectionService pilotSelectionService;

  @Autowired PilotAllocationTrackingDetailsLogRepository logRepository;

  @Autowired PilotPriorityService pilotPriorityService;

  @Autowired PilotRestService pilotRestService;

  /**
   * Public static counter shared by every caller; incremented in allocateDrivingPilots whenever a
   * dry-run-preferred pilot is moved onto an earlier tracking instead of taking a seat.
   */
  public static int dryRuns = 0;

  /**
   * Public static counter incremented in allocateDryRunPilots each time an idle away pilot is put
   * as dry run on a tracking towards its parent node.
   */
  public static int excessDryRuns = 0;

  public static int shortageDryRuns = 0;

  @Override
  public Long getTatForPilotDryRun(NodeDto dryRunSource, NodeDto dryRunDestination) {
    Long tat = null;
    // Any exception from the lookup, including one raised by a null node argument, is logged and
    // swallowed so the fallback still applies.
    try {
      HopPolylineDto hopPolyline =
          hopPolylineService.getHopPolyline(
              dryRunSource.getNodeType(),
              dryRunSource.getNodeId(),
              dryRunDestination.getNodeType(),
              dryRunDestination.getNodeId(),
              true);
      if (hopPolyline != null) {
        tat = hopPolyline.getDeltaMillis();
      }
    } catch (Exception e) {
      log.error("error {}", e);
    }
    // Reached both when no polyline exists and when the polyline's deltaMillis is itself null.
    if (tat == null) {
      // default of four hours when no polyline is known
      tat = 14400000L;
    }
    return tat;
  }

  /**
   * Outputs are written into the caller's collections: inputTrackingsMap gains trip pilots, the
   * pilot states in inputPilots are mutated, and the activity, plan, hired and dry-run lists and
   * maps are filled. Driving allocation runs first so the dry-run step sees each pilot's updated
   * node and free time.
   */
  @Override
  public void run(
      List<VehicleNodeTrackingDTO> inputTrackingList,
      Map<VehicleNodeTrackingDTO, List<TripPilotDTO>> inputTrackingsMap,
      List<PilotStateDTO> inputPilots,
      SimulatorMode mode,
      DateTime referenceTime,
      Map<NodeDto, List<PilotStateDTO>> hiredPilotsMap,
      Map<Long, List<VehicleNodeTrackingPilotRoleDTO>> pilotDummyActivityMap,
      List<DryRunWOVDTO> dryRunsWOV,
      Map<Set<NodeDto>, Map<NodeDto, Long>> sectionWisePilotMap,
      Map<Long, List<DummyPilotActivity>> dummyPilotActivityMap,
      String thisRunId,
      Boolean starving,
      Map<Long, List<SimulatedPilotActivityPlan>> simulatedPilotActivityPlanMap,
      DateTime startTime) {

    /* Initialize to-be-run trackings and pilots*/
    Map<NodeDto, HomeAwayList> inputPilotMap = pilotService.getInputPilotMap(inputPilots);

    // Preferences are reloaded from the priority service on every run and grouped by section
    // before any tracking is processed.
    Map<SectionDto, List<SectionWisePilotPreference>> sectionWisePiotPreferenceMap =
        this.mapOfPreferenceList();

    // Mutates inputPilotMap, inputPilots and inputTrackingsMap; the later dry-run step depends on
    // these changes.
    allocateDrivingPilots(
        inputTrackingList,
        inputTrackingsMap,
        inputPilotMap,
        inputPilots,
        mode,
        hiredPilotsMap,
        referenceTime,
        pilotDummyActivityMap,
        sectionWisePiotPreferenceMap,
        sectionWisePilotMap,
        dummyPilotActivityMap,
        thisRunId,
        starving,
        simulatedPilotActivityPlanMap,
        startTime);

    // Idle pilots are sent home only in HIRING mode; other modes end after driving allocation.
    if (mode == SimulatorMode.HIRING) {
      allocateDryRunPilots(
          inputTrackingsMap,
          inputPilots,
          inputPilotMap,
          referenceTime,
          pilotDummyActivityMap,
          mode,
          dryRunsWOV,
          dummyPilotActivityMap,
          thisRunId,
          simulatedPilotActivityPlanMap);
    }
  }

  /**
   * Groups every section-wise preference by a SectionDto built from its start and end node,
   * keeping the order returned by getAllList. Example: two preferences from node A to node B end
   * up together in one list under the A-to-B key; a null or empty result gives an empty map.
   */
  private Map<SectionDto, List<SectionWisePilotPreference>> mapOfPreferenceList() {
    List<SectionWisePilotPreference> pilotPreferenceList = pilotPriorityService.getAllList();
    Map<SectionDto, List<SectionWisePilotPreference>> sectionWisePiotPreferenceMap =
        new HashMap<>();
    if (!CollectionUtils.isEmpty(pilotPreferenceList)) {
      for (SectionWisePilotPreference x : pilotPreferenceList) {
        SectionDto key =
            new SectionDto(
                new NodeDto(x.getStartNodeId(), x.getStartNodeType()),
                new NodeDto(x.getEndNodeId(), x.getEndNodeType()));
        List<SectionWisePilotPreference> list = sectionWisePiotPreferenceMap.get(key);
        // A new list is created only when the key has no entry yet; re-putting the existing list
        // each time is a no-op for the map.
        if (CollectionUtils.isEmpty(list)) {
          list = new ArrayList<>();
        }
        list.add(x);
        sectionWisePiotPreferenceMap.put(key, list);
      }
    }
    return sectionWisePiotPreferenceMap;
  }

  /*
   * Moves pilots idling away from their parent node back home, either as dry run on a tracking
   * going there or, in hiring mode, without a vehicle.
   */
  private void allocateDryRunPilots(
      Map<VehicleNodeTrackingDTO, List<TripPilotDTO>> inputTrackingsMap,
      List<PilotStateDTO> inputPilots,
      Map<NodeDto, HomeAwayList> inputPilotMap,
      DateTime referenceTime,
      Map<Long, List<VehicleNodeTrackingPilotRoleDTO>> pilotDummyActivityMap,
      SimulatorMode mode,
      List<DryRunWOVDTO> dryRunsWOV,
      Map<Long, List<DummyPilotActivity>> dummyPilotActivityMap,
      String thisRunId,
      Map<Long, List<SimulatedPilotActivityPlan>> simulatedPilotActivityPlanMap) {
    // Iterate over pilots waiting at a PS other than their parent node
    // Try to see if there can be a dry run and then move the pilot to the next
    // possible node
    List<PilotStateDTO> eligibleDryRunPilots =
        filterDryRunEligiblePilots(inputPilots, referenceTime);

    // Index of trackings by source node and then destination node, built from the keys of
    // inputTrackingsMap; seat counts are still read live from inputTrackingsMap later.
    Map<NodeDto, Map<NodeDto, List<VehicleNodeTrackingDTO>>> inputTrackingNodeMap =
        simulatorVehicleNodeTrackingService.getInputTrackingMap(
            new ArrayList<>(inputTrackingsMap.keySet()));
    /**
     * Dry runs are sorted on basis of allocatedTillTime because pilots which have been idle for
     * long should be primarily considered for EXCESS
     */
    eligibleDryRunPilots.sort(
        new Comparator<PilotStateDTO>() {
          // Orders pilots by ascending allocatedTillTime in milliseconds, so the pilot idle
          // longest is tried first. Example: a pilot free at 08:00 precedes one free at 10:00;
          // equal times compare as 0. The filter above already dereferenced allocatedTillTime, so
          // it is non-null here.
          @Override
          public int compare(PilotStateDTO t1, PilotStateDTO t2) {
            if (t1.getAllocatedTillTime().getMillis() < t2.getAllocatedTillTime().getMillis()) {
              return -1;
            } else if (t1.getAllocatedTillTime().getMillis() == t2.getAllocatedTillTime().getMillis()) {
              return 0;
            }
            return 1;
          }
        });

    // Each pilot is handled inside its own try block, so an exception only skips that pilot and
    // the loop continues.
    for (PilotStateDTO p : eligibleDryRunPilots) {
      try {

        // The dry run starts where the pilot is currently free and ends at its parent node.
        NodeDto dryRunSourceNode = p.getAllocatedTillNode();
        NodeDto dryRunDestinationNode = p.getParentNode();

        // EXCESS lookup: returns trackings from the pilot's node to its parent that depart no
        // earlier than the pilot is free and have a free seat, in ascending ETD, or null when none
        // are indexed.
        List<VehicleNodeTrackingDTO> possibleTrackingDtos =
            findTrackingOnWhichDryRunCanBeInitiated(
                dryRunSourceNode,
                dryRunDestinationNode,
                p,
                inputTrackingNodeMap,
                inputTrackingsMap,
                PilotAllocationConstant.DRY_RUN_TYPE.EXCESS,
                null,
                null);

        // Stays false unless a tracking accepts the pilot, which decides whether the vehicle-less
        // fallback below may run.
        boolean dryRunInitiated = false;
        if (!CollectionUtils.isEmpty(possibleTrackingDtos)) {

          // Take the earliest tracking towards the parent node that still has a free seat

          for (VehicleNodeTrackingDTO vnt : possibleTrackingDtos) {
            // Free seats are maxPilots minus the trip pilots already on the tracking. Example:
            // maxPilots 2 with one pilot assigned leaves 1 seat, so the tracking stays a
            // candidate.
            int availableSeats = vnt.getMaxPilots() - inputTrackingsMap.get(vnt).size();
            if (availableSeats < 1) {
              continue;
            }
            // Fetched for allocateSelectedPilots; with the dry-run flag set, neither that call nor
            // validateAllocation reads it.
            RequiredPilots requiredPilotsDetail =
                pilotService.getRequiredPilotSpecifications(inputTrackingsMap, vnt);

            List<PilotStateDTO> newPilots = new ArrayList<>();
            newPilots.add(p);
            // With dryRun true, validateAllocation only checks that the list is non-empty, so the
            // single-pilot list always passes.
            if (this.validateAllocation(inputTrackingsMap, newPilots, requiredPilotsDetail, true)) {
              excessDryRuns++;
              // Adds the pilot to the tracking with role DRY_RUN and records its activity and
              // simulated plan.
              this.allocateSelectedPilots(
                  vnt,
                  inputTrackingsMap,
                  newPilots,
                  requiredPilotsDetail,
                  true,
                  pilotDummyActivityMap,
                  dummyPilotActivityMap,
                  thisRunId,
                  simulatedPilotActivityPlanMap);
              // Moves the pilot in the pool to the tracking's next node and sets its new free
              // time, using the DRY_RUN role for rest.
              this.syncInputPilotMap(
                  vnt,
                  vnt.getNextTracking(),
                  inputPilotMap,
                  newPilots,
                  mode,
                  PilotRole.DRY_RUN,
                  dummyPilotActivityMap,
                  thisRunId,
                  simulatedPilotActivityPlanMap);
              dryRunInitiated = true;
              // Candidates are in ascending ETD, so the earliest tracking that accepts the pilot
              // wins.
              break;
            }
          }
        }
        // No tracking found: in hiring mode, a pilot idle longer than the threshold (one day, or
        // six hours in HIRING and SIMULATOR modes) is sent home without a vehicle
        if (!dryRunInitiated
            && (referenceTime.getMillis() - p.getAllocatedTillTime().getMillis()
                > (mode == null
                    ? 86400000L
                    : (!mode.equals(SimulatorMode.HIRING) && !mode.equals(SimulatorMode.SIMULATOR)
                        ? 86400000L
                        : 21600000L)))
            && mode == SimulatorMode.HIRING) {
          // Update the pilots current node to the new node
          NodeDto removeFromNode = p.getAllocatedTillNode();
          // Example for the threshold: in HIRING mode it is 21,600,000 ms, so a pilot free since
          // 12:00 with a reference time of 20:00 is idle for 8 hours and is sent home. A pilot
          // idle for exactly six hours passes the filter's greater-or-equal test but fails this
          // strict one.
          NodeDto addToNode = p.getParentNode();
          // Travel time from the current node to the parent, or the four-hour fallback when no
          // polyline is found.
          Long tat = this.getTatForPilotDryRun(p.getAllocatedTillNode(), p.getParentNode());
          // adding dummyPilotActivity
          DateTime dryRunStartTime = p.getAllocatedTillTime();
          // Records the trip home without a vehicle, starting when the pilot became free and
          // ending after the travel time.
          this.logPilotWiseDummyActivityMap(
              null,
              p,
              dummyPilotActivityMap,
              thisRunId,
              removeFromNode,
              p.getParentNode(),
              dryRunStartTime,
              dryRunStartTime.getMillis() + tat,
              simulatedPilotActivityPlanMap);
          // The new free time is arrival plus home rest; the rest service is given the activity
          // map that already holds the run just logged.
          p.setAllocatedTillTime(
              new DateTime(
                  dryRunStartTime.getMillis()
                      + tat
                      + pilotRestService
                          .getRestTimeForHomePilotBasedOnRoundActivityDuration(
                              p, dummyPilotActivityMap)
                          .longValue()));
          // removeFromNode was captured before this overwrite, so the pool update still removes
          // the pilot from the node it left.
          p.setAllocatedTillNode(p.getParentNode());
          // The pilot moves from the source node's away list to its parent's home list.
          removePilotsFromSourceHub(p, removeFromNode, inputPilotMap);
          addPilotsToDestinationHub(p, addToNode, inputPilotMap);
          // Records the vehicle-less move for the caller, stamped with the reference time rather
          // than the dry-run start.
          dryRunsWOV.add(new DryRunWOVDTO(p.getId(), removeFromNode, addToNode, referenceTime));
        }

      } catch (Exception e) {
        // Only the message and pilot id are logged; changes made before the exception stay in
        // place.
        log.error("Error {}, PilotId {}", e.getMessage(), p.getId());
      }
    }
  }

  @Override
  public void logPilotWiseDummyActivityMap(
      Object o,
      PilotStateDTO pilot,
      Map<Long, List<DummyPilotActivity>> dummyPilotActivityMap,
      String thisRunId,
      NodeDto dryRunSourceNode,
      NodeDto dryRunDestinationNode,
      DateTime dryRunStartTime,
      Long dryRunEndTime,
      Map<Long, List<SimulatedPilotActivityPlan>> simulatedPilotActivityPlanMap) {
    // A missing or empty list is replaced by a new one, which is stored back into the map at the
    // end.
    List<DummyPilotActivity> dummyPilotActivities = dummyPilotActivityMap.get(pilot.getId());
    if (CollectionUtils.isEmpty(dummyPilotActivities)) {
      dummyPilotActivities = new ArrayList<>();
    }
    List<SimulatedPilotActivityPlan> simulatedPilotActivityPlans =
        simulatedPilotActivityPlanService.createSimulatedPlans(
            dryRunSourceNode,
            dryRunDestinationNode,
            dryRunStartTime,
            dryRunEndTime,
            PilotHiringServiceImpl.planKey,
            thisRunId);
    // Any earlier entry under the same key is replaced.
    simulatedPilotActivityPlanMap.put(PilotHiringServiceImpl.planKey, simulatedPilotActivityPlans);
    Long distance = 0L;
    // Walks consecutive plan pairs, so n plans give n-1 hops. Example: plans A, B, C add the
    // A-to-B and B-to-C distances. A hop with no polyline adds nothing, and fewer than two plans
    // leave the distance at 0.
    for (int i = 0; i < simulatedPilotActivityPlans.size() - 1; i++) {
      // counting distance
      Long startNodeId = simulatedPilotActivityPlans.get(i).getNodeId();
      NodeType startNodeType = simulatedPilotActivityPlans.get(i).getNodeType();
      Long endNodeId = simulatedPilotActivityPlans.get(i + 1).getNodeId();
      NodeType endNodeType = simulatedPilotActivityPlans.get(i + 1).getNodeType();
      HopPolylineDto hopPolylineDto =
          hopPolylineService.getHopPolyline(
              startNodeType, startNodeId, endNodeType, endNodeId, true);
      if (hopPolylineDto != null) {
        distance = distance + hopPolylineDto.getDistanceInMeters();
      }
    }
    // The lane and tracking id are null because no vehicle is involved; the pilot's parent node id
    // is stored alongside the source and destination.
    DummyPilotActivity dummyPilotActivity =
        new DummyPilotActivity(
            thisRunId,
            RunType.DRY_RUN_WITHOUT_VEHICLE,
            null,
            pilot.getId(),
            pilot.getParentNode().getNodeId(),
            null,
            dryRunSourceNode.getNodeId(),
            dryRunSourceNode.getNodeType(),
            dryRunDestinationNode.getNodeId(),
            dryRunDestinationNode.getNodeType(),
            dryRunStartTime.getMillis(),
            dryRunEndTime,
            distance,
            PilotHiringServiceImpl.planKey);
    dummyPilotActivities.add(dummyPilotActivity);
    dummyPilotActivityMap.put(pilot.getId(), dummyPilotActivities);
    // Increments the shared static counter so the next plan, from this class or any other user of
    // it, gets a new key.
    PilotHiringServiceImpl.planKey++;
  }

  /*
   * Tries to put the pilot as dry run on a tracking towards its parent node that departs no later
   * than the reference tracking.
   */
  public boolean allocatePilotOnDryRunOnPreviousTrackings(
      Map<VehicleNodeTrackingDTO, List<TripPilotDTO>> inputTrackingsMap,
      Map<NodeDto, Map<NodeDto, List<VehicleNodeTrackingDTO>>> inputTrackingNodeMap,
      PilotStateDTO pilot,
      Map<NodeDto, HomeAwayList> inputPilotMap,
      VehicleNodeTrackingDTO referenceTracking,
      SimulatorMode mode,
      Map<Long, List<VehicleNodeTrackingPilotRoleDTO>> pilotDummyActivityMap,
      Map<Long, List<DummyPilotActivity>> dummyPilotActivityMap,
      String thisRunId,
      Map<Long, List<SimulatedPilotActivityPlan>> simulatedPilotActivityPlanMap) {
    // Stays false unless a candidate tracking accepts the pilot.
    boolean dryRunAllocated = false;

    NodeDto dryRunSourceNode = pilot.getAllocatedTillNode();
    NodeDto dryRunDestinationNode = pilot.getParentNode();

    // Same EXCESS lookup as in allocateDryRunPilots: trackings from the pilot's node to its
    // parent, departing no earlier than the pilot is free, with a seat left, earliest first.
    List<VehicleNodeTrackingDTO> possibleTrackingDtos =
        findTrackingOnWhichDryRunCanBeInitiated(
            dryRunSourceNode,
            dryRunDestinationNode,
            pilot,
            inputTrackingNodeMap,
            inputTrackingsMap,
            PilotAllocationConstant.DRY_RUN_TYPE.EXCESS,
            null,
            null);
    if (!CollectionUtils.isEmpty(possibleTrackingDtos)) {

      for (VehicleNodeTrackingDTO vnt : possibleTrackingDtos) {
        // Example: with a reference ETD of 14:00, candidates at 12:00 and 15:00 leave only the
        // 12:00 tracking; one departing at exactly 14:00 is still allowed unless it is the
        // reference tracking itself.
        if (vnt.getEtd().isAfter(referenceTracking.getEtd())
            || vnt.getId().equals(referenceTracking.getId())) {
          // skip trackings departing after the reference tracking, and the reference tracking
          // itself
          continue;
        }
        // Rechecks the seat count, since assignments can fill a tracking after the lookup was
        // made.
        int availableSeats = vnt.getMaxPilots() - inputTrackingsMap.get(vnt).size();
        if (availableSeats < 1) {
          continue;
        }
        // Fetched for allocateSelectedPilots; neither that call nor validateAllocation reads it
        // while the dry-run flag is set.
        RequiredPilots requiredPilotsDetail =
            pilotService.getRequiredPilotSpecifications(inputTrackingsMap, vnt);

        List<PilotStateDTO> newPilots = new ArrayList<>();
        newPilots.add(pilot);
        // With dryRun true this always passes for the single-pilot list.
        if (this.validateAllocation(inputTrackingsMap, newPilots, requiredPilotsDetail, true)) {
          this.allocateSelectedPilots(
              vnt,
              inputTrackingsMap,
              newPilots,
              requiredPilotsDetail,
              true,
              pilotDummyActivityMap,
              dummyPilotActivityMap,
              thisRunId,
              simulatedPilotActivityPlanMap);
          // Moves the pilot towards its parent node in the pool and updates its free time and
          // node.
          this.syncInputPilotMap(
              vnt,
              vnt.getNextTracking(),
              inputPilotMap,
              newPilots,
              mode,
              PilotRole.DRY_RUN,
              dummyPilotActivityMap,
              thisRunId,
              simulatedPilotActivityPlanMap);
          dryRunAllocated = true;
          // Returns on the first tracking that accepts the pilot; later candidates are not tried.
          return dryRunAllocated;
        }
      }
    }
    return dryRunAllocated;
  }

  /**
   * Appends the tracking with the trip pilot's role to the list kept per pilot id, creating the
   * list when it is missing or empty. Called after the role is set, so the recorded role is final.
   */
  public void logDummyActivityCreation(
      TripPilotDTO pilot,
      Map<Long, List<VehicleNodeTrackingPilotRoleDTO>> pilotDummyActivityMap,
      VehicleNodeTrackingDTO vnt) {
    List<VehicleNodeTrackingPilotRoleDTO> activities = pilotDummyActivityMap.get(pilot.getId());
    if (CollectionUtils.isEmpty(activities)) {
      activities = new ArrayList<>();
    }
    activities.add(new VehicleNodeTrackingPilotRoleDTO(vnt, pilot.getRole()));
    pilotDummyActivityMap.put(pilot.getId(), activities);
  }

  /**
   * For each tracking in ETD order, works out how many pilots it needs, gathers candidates at its
   * source node, fills exactly that number (dry-run-preferred first, then fetched, then hired in
   * HIRING mode) and commits only on an exact match. The sort reorders the caller's list in place.
   */
  private void allocateDrivingPilots(
      List<VehicleNodeTrackingDTO> inputTrackingsList,
      Map<VehicleNodeTrackingDTO, List<TripPilotDTO>> inputTrackingsMap,
      Map<NodeDto, HomeAwayList> inputPilotMap,
      List<PilotStateDTO> inputPilotList,
      SimulatorMode mode,
      Map<NodeDto, List<PilotStateDTO>> hiredPilotsMap,
      DateTime referenceTime,
      Map<Long, List<VehicleNodeTrackingPilotRoleDTO>> pilotDummyActivityMap,
      Map<SectionDto, List<SectionWisePilotPreference>> sectionWisePilotPreferenceMap,
      Map<Set<NodeDto>, Map<NodeDto, Long>> sectionWisePilotMap,
      Map<Long, List<DummyPilotActivity>> dummyPilotActivityMap,
      String thisRunId,
      Boolean starving,
      Map<Long, List<SimulatedPilotActivityPlan>> simulatedPilotActivityPlanMap,
      DateTime startTime) {

    // Built once before the loop; it lists trackings by source and destination for the dry-run
    // lookups made inside the loop.
    Map<NodeDto, Map<NodeDto, List<VehicleNodeTrackingDTO>>> inputTrackingNodeMap =
        simulatorVehicleNodeTrackingService.getInputTrackingMap(
            new ArrayList<>(inputTrackingsMap.keySet()));

    // Iterate over all the trackings in ETD order
    // Find pilots currently at the source node, both home and away
    // Select enough eligible pilots and allocate them
    sortService.sortByEtaOrEtd(inputTrackingsList, Sort.Direction.ASC, SortParameter.ETD);
    // Ascending ETD means earlier departures claim pilots first, and a pilot freed by an earlier
    // trip can be picked up by a later one.
    for (VehicleNodeTrackingDTO tracking : inputTrackingsList) {

      // Find the required pilots for this particular round
      RequiredPilots requiredPilotsDetail =
          pilotService.getRequiredPilotSpecifications(inputTrackingsMap, tracking);
      // A null specification skips the tracking without any allocation or logging.
      if (null == requiredPilotsDetail) {
        continue;
      }

      // Vehicle is currently at "tracking.getNode()" and thereafter, it will reach
      //  "nextTracking.getNode()".
      VehicleNodeTrackingDTO nextTracking = tracking.getNextTracking();
      // The source is the tracking's own node; the destination comes from the next tracking,
      // because a pilot rides from one to the other.
      NodeDto sourceNode = tracking.getNode();
      NodeDto destinationNode = null;
      // Without a next tracking the destination stays null and the check below skips the tracking.
      if (nextTracking != null) {
        destinationNode =
            simulatorVehicleNodeTrackingService.getNodeDtoFromTrackingDto(nextTracking);
      }

      // A null destination, whether the next tracking is missing or its conversion yields null,
      // skips the tracking with only an info log.
      if (destinationNode == null) {
        log.info("should not happen. next tracking is neither PS or CWH");
        continue;
      }
      /* Find both away and home pilots*/
      List<PilotStateDTO> awayPilots =
          pilotService.getDestinationPilotsAtHub(inputPilotMap, sourceNode, destinationNode);
      // Home pilots are those at the source node whose parent is that node.
      List<PilotStateDTO> homePilots = pilotService.getHomePilotsAtHub(inputPilotMap, sourceNode);

      // Only in POST_LIVE_ALLOCATION mode is a snapshot of the candidates saved to the log
      // repository; the local variable named log hides the class logger inside this block.
      if (mode == SimulatorMode.POST_LIVE_ALLOCATION) {
        PilotAllocationTrackingDetailsLog log =
            new PilotAllocationTrackingDetailsLog(tracking, homePilots, awayPilots);
        logRepository.save(log);
      }

      // Starts empty and is read after the call, so getEligiblePilots fills it as an extra output.
      List<PilotStateDTO> dryRunPreferredPilots =
          new ArrayList<PilotStateDTO>(); // will contain all pilots eligible for dry run

      // Returns the candidates that can be used directly; both lists are drawn from the away and
      // home pilots found above.
      List<PilotStateDTO> fetchedPilots =
          pilotSelectionService.getEligiblePilots(
              awayPilots,
              homePilots,
              dryRunPreferredPilots,
              requiredPilotsDetail,
              tracking,
              nextTracking,
              referenceTime,
              sectionWisePilotPreferenceMap,
              dummyPilotActivityMap,
              starving);

      // Never grows beyond the required count in the two loops below.
      List<PilotStateDTO> finalPilots = new ArrayList<>();

      // Dry run preferred pilots come first. When the fetched pilots already cover the demand
      // and the tracking departs more than 40 minutes after the reference time, such a pilot is
      // put as dry run on an earlier tracking instead.
      // Then use fetched pilots
      for (PilotStateDTO p : dryRunPreferredPilots) {
        // Example: 2 required, 2 fetched, none chosen yet gives 2 >= 2; with an ETD of 10:00 and a
        // reference of 09:00 the gap is 60 minutes, so the pilot is offered an earlier dry run. At
        // an ETD of 09:30 the gap is 30 minutes and the pilot takes a seat if one is left.
        if (finalPilots.size() + fetchedPilots.size()
                >= requiredPilotsDetail.getNumPilotsRequired()
            && (tracking.getEtd().getMillis() - referenceTime.getMillis() > 2400000L)) {

          // On success the pilot is already moved and allocated elsewhere, so it is not added
          // here; on failure it takes a seat only if one is left.
          if (this.allocatePilotOnDryRunOnPreviousTrackings(
              inputTrackingsMap,
              inputTrackingNodeMap,
              p,
              inputPilotMap,
              tracking,
              mode,
              pilotDummyActivityMap,
              dummyPilotActivityMap,
              thisRunId,
              simulatedPilotActivityPlanMap)) {
            log.info("Assigned on dry run !! {}", p);
            // Counts only successful moves onto earlier trackings.
            dryRuns++;
          } else if (finalPilots.size() < requiredPilotsDetail.getNumPilotsRequired()) {
            finalPilots.add(p);
          }

        } else if (finalPilots.size() < requiredPilotsDetail.getNumPilotsRequired()) {
          finalPilots.add(p);
        }
      }

      // Fetched pilots fill the remaining seats in the order returned; extra candidates are left
      // untouched.
      for (PilotStateDTO p : fetchedPilots) {
        if (finalPilots.size() >= requiredPilotsDetail.getNumPilotsRequired()) {
          break;
        }
        finalPilots.add(p);
      }
      // True while the chosen pilots fall short of the required number.
      Boolean isPilotShortage = finalPilots.size() < requiredPilotsDetail.getNumPilotsRequired();
      isPilotShortage = finalPilots.size() < requiredPilotsDetail.getNumPilotsRequired();

      // Hiring is attempted only in HIRING mode; other modes go on with the shortfall and end in
      // the warning below.
      if (isPilotShortage && mode == SimulatorMode.HIRING) {
        log.info("Hiring pilot for tracking id {}", tracking.getId());
        // We are in hiring mode, thus, we also try to hire
        int pilotsRequired = (requiredPilotsDetail.getNumPilotsRequired() - finalPilots.size());
        Boolean pilotsHired = false;
        // Receives the pools, indexes and activity maps so it can add or move pilots; any pilots
        // returned are appended to the chosen list.
        List<PilotStateDTO> hiredPilots =
            hiringService.fullfillDemand(
                tracking,
                pilotsRequired,
                inputPilotMap,
                inputPilotList,
                hiredPilotsMap,
                inputTrackingNodeMap,
                inputTrackingsMap,
                sectionWisePilotMap,
                pilotDummyActivityMap,
                dummyPilotActivityMap,
                thisRunId,
                simulatedPilotActivityPlanMap);
        if (!CollectionUtils.isEmpty(hiredPilots)) {
          pilotsHired = true;
        }
        if (pilotsHired) {
          finalPilots.addAll(hiredPilots);
        }
      }

      // Commits only on an exact count; any other count leaves the tracking without new pilots and
      // falls to the logging branch.
      if (finalPilots.size() == requiredPilotsDetail.getNumPilotsRequired()) {
        if (validateAllocation(inputTrackingsMap, finalPilots, requiredPilotsDetail, false)) {
          // With isDryRun false, pilots get role PRIMARY or DOUBLE_DRIVER, and the first one is
          // flagged as driving when the specification asks for it.
          allocateSelectedPilots(
              tracking,
              inputTrackingsMap,
              finalPilots,
              requiredPilotsDetail,
              false,
              pilotDummyActivityMap,
              dummyPilotActivityMap,
              thisRunId,
              simulatedPilotActivityPlanMap);
          // syncInputPilotMap uses the role argument only for the away-rest calculation; it moves
          // every chosen pilot to the next node.
          this.syncInputPilotMap(
              tracking,
              nextTracking,
              inputPilotMap,
              finalPilots,
              mode,
              PilotRole.DRY_RUN,
              dummyPilotActivityMap,
              thisRunId,
              simulatedPilotActivityPlanMap);
        }
      } else {
        // In HIRING mode a count mismatch after hiring is logged as an error; otherwise only a
        // warning with the tracking id is written.
        if (mode == SimulatorMode.HIRING) {
          log.error("Code Bug!! could not meet the demand despite hiring !!!");
          log.error(
              "Final pilots {}  required {}", finalPilots.size(), requiredPilotsDetail.getNumPilotsRequired());
        } else {
          log.warn("Sufficient pilots not found, trackingId {}", tracking.getId());
        }
      }
    }
  }

  /**
   * Selects pilots waiting at a PITSTOP whose node id differs from their parent node's id and who
   * have been idle for at least six hours. Example: free at 02:00 with a reference time of 08:00
   * is exactly 21,600,000 ms and is included. Only node ids are compared with the parent, not node
   * types.
   */
  private List<PilotStateDTO> filterDryRunEligiblePilots(
      List<PilotStateDTO> inputPilots, DateTime referenceTime) {
    List<PilotStateDTO> dryRunPilots = new ArrayList<>();
    for (PilotStateDTO p : inputPilots) {
      // pilots idle for at least six hours at a PS other than their parent node
      if (p.getAllocatedTillNode() != null
          && p.getAllocatedTillNode().getNodeType().equals(NodeType.PITSTOP)
          && !p.getAllocatedTillNode().getNodeId().equals(p.getParentNode().getNodeId())
          && p.getAllocatedTillNode().getNodeType().equals(NodeType.PITSTOP)
          && referenceTime.getMillis() - p.getAllocatedTillTime().getMillis() >= 21600000L) {
        // Selection keeps the input order; the caller sorts the result.
        dryRunPilots.add(p);
      }
    }
    return dryRunPilots;
  }

  @Override
  public List<VehicleNodeTrackingDTO> findTrackingOnWhichDryRunCanBeInitiated(
      NodeDto dryRunSourceNode,
      NodeDto dryRunDestinationNode,
      PilotStateDTO pilot,
      Map<NodeDto, Map<NodeDto, List<VehicleNodeTrackingDTO>>> inputTrackingNodeMap,
      Map<VehicleNodeTrackingDTO, List<TripPilotDTO>> inputTrackingsMap,
      PilotAllocationConstant.DRY_RUN_TYPE dryRunType,
      Long timeForDryRunToStart,
      Long timeForDryRunToEnd) {
    // Early exit when no tracking departs from the source node at all.
    if (CollectionUtils.isEmpty(inputTrackingNodeMap.get(dryRunSourceNode))) {
      return null;
    }
    // Looks up the trackings from the source that go to the given destination.
    List<VehicleNodeTrackingDTO> possibleTrackings =
        CollectionUtils.isEmpty(inputTrackingNodeMap.get(dryRunSourceNode))
            ? new ArrayList<>()
            : inputTrackingNodeMap.get(dryRunSourceNode).get(dryRunDestinationNode);
    if (CollectionUtils.isEmpty(possibleTrackings)) {
      return null;
    }
    List<VehicleNodeTrackingDTO> possibleAnswers = new ArrayList<>();
    for (VehicleNodeTrackingDTO vnt : possibleTrackings) {
      if (dryRunType.equals(PilotAllocationConstant.DRY_RUN_TYPE.EXCESS)) {
        // Example: a pilot free at 10:00 skips a tracking with an ETD of 09:50 (negative
        // difference) but keeps one departing at exactly 10:00.
        if (vnt.getEtd().getMillis() - pilot.getAllocatedTillTime().getMillis() < 0) {
          // cannot assign dry run departing before the pilot is free
          continue;
        }
      } else if (dryRunType.equals(PilotAllocationConstant.DRY_RUN_TYPE.SHORTAGE)) {
        // departure must lie within the twelve hours before the start time
        if (vnt.getEtd().getMillis() > timeForDryRunToStart
            || vnt.getEtd().getMillis() < timeForDryRunToStart - 43200000L
            || (vnt.getNextTracking().getEta().getMillis() > timeForDryRunToEnd)) {
          // Example: with a start bound of 16:00 and an end bound of 20:00, only trackings
          // departing between 04:00 and 16:00 whose next tracking arrives by 20:00 are kept.
          continue;
        }
      }
      // Trackings with no free seat are dropped even when their timing fits.
      int availableSeats = vnt.getMaxPilots() - inputTrackingsMap.get(vnt).size();
      if (availableSeats < 1) {
        continue;
      }
      possibleAnswers.add(vnt);
    }

    // Ascending order lets callers take the earliest acceptable departure first.
    sortService.sortByEtaOrEtd(possibleAnswers, Sort.Direction.ASC, SortParameter.ETD);
    return possibleAnswers;
  }

  /**
   * For dry runs, only a non-empty pilot list is required. For driving allocation, a specification
   * must exist and the pilot count must equal the required count. Example: 2 required with 1 pilot
   * gives false unless dryRun is set.
   */
  private boolean validateAllocation(
      Map<VehicleNodeTrackingDTO, List<TripPilotDTO>> inputTrackingsMap,
      List<PilotStateDTO> newPilots,
      RequiredPilots requiredPilots,
      boolean dryRun) {
    if (!dryRun && null == requiredPilots) {
      return false;
    }
    if (CollectionUtils.isEmpty(newPilots)) {
      return false;
    }
    if (!dryRun && requiredPilots.getNumPilotsRequired() != newPilots.size()) {
      return false;
    }
    return true;
  }

  @Override
  public void allocateSelectedPilots(
      VehicleNodeTrackingDTO tracking,
      Map<VehicleNodeTrackingDTO, List<TripPilotDTO>> inputTrackingsMap,
      List<PilotStateDTO> newPilots,
      RequiredPilots requiredPilots,
      boolean isDryRun,
      Map<Long, List<VehicleNodeTrackingPilotRoleDTO>> pilotDummyActivityMap,
      Map<Long, List<DummyPilotActivity>> dummyPilotActivityMap,
      String thisRunId,
      Map<Long, List<SimulatedPilotActivityPlan>> simulatedPilotActivityPlanMap) {
    // Taken straight from the map, so the pilots added below count against the tracking's seats in
    // later seat checks.
    List<TripPilotDTO> tripPilots = inputTrackingsMap.get(tracking);
    // Stays false for dry runs, so no dry-run pilot is ever marked as driving.
    boolean drivingPilotRequired = false;
    if (!isDryRun && null != requiredPilots) {
      drivingPilotRequired = requiredPilots.getIsDrivingPilotRequired();
    }
    for (PilotStateDTO p : newPilots) {
      TripPilotDTO tp = new TripPilotDTO();
      tp.setId(p.getId());
      if (!isDryRun) {
        if (requiredPilots.getRoleRequired() == PilotRole.DOUBLE_DRIVER) {
          tp.setRole(PilotRole.DOUBLE_DRIVER);
        } else {
          tp.setRole(PilotRole.PRIMARY);
        }

        // Cleared after the first use, so at most one pilot per call is marked as driving.
        if (drivingPilotRequired) {
          drivingPilotRequired = false;
          tp.setDrivingPilot(true);
        }
      } else {
        tp.setRole(PilotRole.DRY_RUN);
      }
      // Every pilot added by this method is flagged as newly assigned.
      tp.setNewAssigned(true);
      tripPilots.add(tp);
      // The activity is logged after the role is set, because the role decides the activity's run
      // type.
      this.logDummyActivityCreation(tp, pilotDummyActivityMap, tracking);
      // log pilotwise dummy activity
      this.logPilotWiseDummyActivityMap(
          tp,
          p,
          dummyPilotActivityMap,
          tracking,
          thisRunId,
          simulatedPilotActivityPlanMap);
    }
  }

  /**
   * Records a pilot's ride on a tracking: builds simulated plans from the tracking under the
   * current planKey, sums hop distances, and appends an activity running from the tracking's node
   * and ETD to the next tracking's node and ETA. The tracking must have a next tracking, which
   * supplies the end node and time.
   */
  private void logPilotWiseDummyActivityMap(
      TripPilotDTO tripPilotDTO,
      PilotStateDTO pilot,
      Map<Long, List<DummyPilotActivity>> dummyPilotActivityMap,
      VehicleNodeTrackingDTO tracking,
      String thisRunId,
      Map<Long, List<SimulatedPilotActivityPlan>> simulatedPilotActivityPlanMap) {
    List<DummyPilotActivity> dummyPilotActivities = dummyPilotActivityMap.get(pilot.getId());
    if (CollectionUtils.isEmpty(dummyPilotActivities)) {
      dummyPilotActivities = new ArrayList<>();
    }
    RunType tripType = null;
    // A DRY_RUN role becomes a DRY_RUN activity; PRIMARY and DOUBLE_DRIVER both become TRIP.
    if (tripPilotDTO.getRole().equals(PilotRole.DRY_RUN)) {
      tripType = RunType.DRY_RUN;
    } else tripType = RunType.TRIP;
    // Unlike the vehicle-less overload, the plans come from the tracking itself.
    List<SimulatedPilotActivityPlan> simulatedPilotActivityPlans =
        simulatedPilotActivityPlanService.createSimulatedPlans(
            tracking, PilotHiringServiceImpl.planKey, thisRunId);
    simulatedPilotActivityPlanMap.put(PilotHiringServiceImpl.planKey, simulatedPilotActivityPlans);

    Long distance = 0L;
    // Same pairwise sum as the vehicle-less overload: n plans give n-1 hops, and a hop with no
    // polyline adds nothing.
    for (int i = 0; i < simulatedPilotActivityPlans.size() - 1; i++) {
      // counting distance
      Long startNodeId = simulatedPilotActivityPlans.get(i).getNodeId();
      NodeType startNodeType = simulatedPilotActivityPlans.get(i).getNodeType();
      Long endNodeId = simulatedPilotActivityPlans.get(i + 1).getNodeId();
      NodeType endNodeType = simulatedPilotActivityPlans.get(i + 1).getNodeType();
      HopPolylineDto hopPolylineDto =
          hopPolylineService.getHopPolyline(
              startNodeType, startNodeId, endNodeType, endNodeId, true);
      if (hopPolylineDto != null) {
        distance = distance + hopPolylineDto.getDistanceInMeters();
      }
    }

    // Includes the lane and tracking id because this ride is on a vehicle.
    DummyPilotActivity dummyPilotActivity =
        new DummyPilotActivity(
            thisRunId,
            tripType,
            tracking.getLaneId(),
            pilot.getId(),
            pilot.getParentNode().getNodeId(),
            tracking.getId(),
            tracking.getNode().getNodeId(),
            tracking.getNode().getNodeType(),
            tracking.getNextTracking().getNode().getNodeId(),
            tracking.getNextTracking().getNode().getNodeType(),
            tracking.getEtd().getMillis(),
            tracking.getNextTracking().getEta().getMillis(),
            distance,
            PilotHiringServiceImpl.planKey);
    dummyPilotActivities.add(dummyPilotActivity);
    dummyPilotActivityMap.put(pilot.getId(), dummyPilotActivities);
    // Shared static key; incremented only after both the plan map entry and the activity have used
    // it.
    PilotHiringServiceImpl.planKey++;
  }

  /* computes tracking.pilots and inputPilots' allocation till nodes*/
  private List<PilotStateDTO> syncInputPilotMap(
      VehicleNodeTrackingDTO tracking,
      VehicleNodeTrackingDTO nextTracking,
      Map<NodeDto, HomeAwayList> inputPilotMap,
      List<PilotStateDTO> allocatedPilots,
      SimulatorMode mode,
      PilotRole pilotRole,
      Map<Long, List<DummyPilotActivity>> dummyPilotActivityMap,
      String thisRunId,
      Map<Long, List<SimulatedPilotActivityPlan>> simulatedPilotActivityPlanMap) {
    // Collects temporary copies of the pilots sent home from a client warehouse, which is the
    // method's return value.
    List<PilotStateDTO> pilotsSentHomeFromCWH = new ArrayList<PilotStateDTO>();

    for (PilotStateDTO pilot : allocatedPilots) {
      // Source and destination come from the tracking pair; the destination is reassigned below
      // when the pilot goes straight home.
      NodeDto sourceNode = simulatorVehicleNodeTrackingService.getNodeDtoFromTrackingDto(tracking);
      NodeDto destinationNode =
          simulatorVehicleNodeTrackingService.getNodeDtoFromTrackingDto(nextTracking);
      // Free time at the next node: the next ETD at a client warehouse, arrival plus home rest at
      // the parent node, or arrival plus away rest otherwise.
      Long newAllocatedTillTime =
          getAllocatedTillTimeWithRest(
              tracking,
              nextTracking,
              pilot,
              pilotRole,
              dummyPilotActivityMap,
              mode);

      // In HIRING mode a pilot reaching a client warehouse does not wait there; a return trip to
      // its parent node is logged instead.
      if (mode == SimulatorMode.HIRING
          && destinationNode.getNodeType() == NodeType.CLIENT_WAREHOUSE) {
        // need to send the pilot home now
        PilotStateDTO tempPilotStateDTO =
            new PilotStateDTO(
                pilot.getId(),
                pilot.getAllocatedTillTime(),
                pilot.getParentNode(),
                destinationNode,
                pilot.getPilotState(),
                null);
        // The copy's allocatedTillNode is the warehouse, so the logged trip home starts there.
        pilotsSentHomeFromCWH.add(tempPilotStateDTO);
        // Start of the trip home, computed for the copy with the DRY_RUN role.
        Long tripStartTime =
            getAllocatedTillTimeWithRest(
                tracking,
                nextTracking,
                tempPilotStateDTO,
                PilotRole.DRY_RUN,
                dummyPilotActivityMap,
                mode);

        // The return leg is given the same duration as the tracking itself. Example: an ETD of
        // 08:00 and an ETA of 11:00 give 3 hours.
        Long tat = nextTracking.getEta().getMillis() - tracking.getEtd().getMillis();
        // Logs the vehicle-less trip from the warehouse to the parent, from tripStartTime to
        // tripStartTime plus the leg duration.
        this.logPilotWiseDummyActivityMap(
            null,
            tempPilotStateDTO,
            dummyPilotActivityMap,
            thisRunId,
            tempPilotStateDTO.getAllocatedTillNode(),
            tempPilotStateDTO.getParentNode(),
            new DateTime(tripStartTime),
            tripStartTime + tat,
            simulatedPilotActivityPlanMap);
        // Free time is the warehouse value plus the leg duration plus home rest. Example: 12:00
        // plus a 3-hour leg plus a 2-hour rest gives 17:00.
        pilot.setAllocatedTillTime(
            new DateTime(
                newAllocatedTillTime
                    + (nextTracking.getEta().getMillis() - tracking.getEtd().getMillis())
                    + pilotRestService
                        .getRestTimeForHomePilotBasedOnRoundActivityDuration(
                            pilot, dummyPilotActivityMap)
                        .longValue()));
        // The pilot is placed at its parent node, so the pool update below adds it to the parent's
        // home list.
        pilot.setAllocatedTillNode(pilot.getParentNode());
        pilot.setPilotState(PilotState.WAITING_AT_NODE);
      } else {
        // update destination node
        pilot.setAllocatedTillNode(destinationNode);
        // Outside the warehouse case, the pilot waits at the destination node from the computed
        // time.
        pilot.setAllocatedTillTime(new DateTime(newAllocatedTillTime));
        pilot.setPilotState(PilotState.WAITING_AT_NODE);
      }
      // Re-read so the pool addition uses the node the pilot actually ends at, which is the parent
      // in the warehouse case.
      destinationNode = pilot.getAllocatedTillNode();

      // update the DS and remove from current location
      removePilotsFromSourceHub(pilot, sourceNode, inputPilotMap);
      // Removal from the source happens before the addition, so the pilot is listed in only one
      // pool at a time.
      addPilotsToDestinationHub(pilot, destinationNode, inputPilotMap);
    }
    return pilotsSentHomeFromCWH;
  }

  @Override
  public void addPilotsToDestinationHub(
      PilotStateDTO pilot, NodeDto destinationHub, Map<NodeDto, HomeAwayList> supplyPool) {
    HomeAwayList homeAwayPilotStates1;
    Map<NodeDto, List<PilotStateDTO>> homePilotMap, awayPilotMap;
    NodeDto parentHub = pilot.getParentNode();
    if (null != destinationHub) {
      homeAwayPilotStates1 = supplyPool.get(destinationHub);
      if (null == homeAwayPilotStates1) {
        homeAwayPilotStates1 = new HomeAwayList();
      }
      if (destinationHub.equals(parentHub)) {
        homePilotMap = homeAwayPilotStates1.getHomePilots();
        if (null == homePilotMap) {
          homePilotMap = new HashMap<>();
        }
        ListConversionUtils.addToListForKeyInMap(homePilotMap, destinationHub, pilot);
        homeAwayPilotStates1.setHomePilots(homePilotMap);
      } else {
        awayPilotMap = homeAwayPilotStates1.getAwayPilots();
        if (null == awayPilotMap) {
          awayPilotMap = new HashMap<>();
        }
        ListConversionUtils.addToListForKeyInMap(awayPilotMap, parentHub, pilot);
        homeAwayPilotStates1.setAwayPilots(awayPilotMap);
      }
      // Stored back so that newly created containers become part of the pool.
      supplyPool.put(destinationHub, homeAwayPilotStates1);
    }
  }

  /**
   * Mirror of the addition: it looks in the home map under the hub when the hub is the pilot's
   * parent, else in the away map under the parent, and removes the first element equal to the
   * pilot. It dereferences the hub's HomeAwayList and the chosen inner map without null checks, so
   * both must exist; a pilot not in the list is left as is.
   */
  private void removePilotsFromSourceHub(
      PilotStateDTO pilot, NodeDto sourceHub, Map<NodeDto, HomeAwayList> supplyPool) {
    List<PilotStateDTO> pilotList = null;
    Map<NodeDto, List<PilotStateDTO>> homePilotsMap = null;
    Map<NodeDto, List<PilotStateDTO>> awayPilotsMap = null;
    HomeAwayList homeAwayPilotStates = supplyPool.get(sourceHub);

    NodeDto parentNode = pilot.getParentNode();

    /*
    If the source pool where the pilot was is the parent pool of the pilot,
    then update home pilot map
    else update the away pilot map.
     */
    if (parentNode.equals(sourceHub)) {
      // Home pilots are keyed by the hub itself, matching addPilotsToDestinationHub.
      homePilotsMap = homeAwayPilotStates.getHomePilots();
      pilotList = homePilotsMap.get(sourceHub);
      if (!CollectionUtils.isEmpty(pilotList)) {
        if (pilotList.indexOf(pilot) != -1) {
          // remove pilot from pilotList
          pilotList.remove(pilotList.indexOf(pilot));
        }
      }
      homePilotsMap.put(sourceHub, pilotList);
      homeAwayPilotStates.setHomePilots(homePilotsMap);
    } else {
      // Away pilots at this hub are keyed by their parent node, matching
      // addPilotsToDestinationHub.
      awayPilotsMap = homeAwayPilotStates.getAwayPilots();
      pilotList = awayPilotsMap.get(parentNode);
      if (!CollectionUtils.isEmpty(pilotList)) {
        if (pilotList.indexOf(pilot) != -1) {
          // remove pilot from pilotList
          pilotList.remove(pilotList.indexOf(pilot));
        }
      }
      awayPilotsMap.put(parentNode, pilotList);
      homeAwayPilotStates.setAwayPilots(awayPilotsMap);
    }
    // Add updated maps to supply pool
    supplyPool.put(sourceHub, homeAwayPilotStates);
  }

  /**
   * Computes when a pilot riding from tracking to nextTracking is next free, in epoch
   * milliseconds. A missing next tracking or ETA gives Long.MAX_VALUE, so the pilot never counts
   * as free. A client warehouse gives the next ETD with no rest added.
   */
  private long getAllocatedTillTimeWithRest(
      VehicleNodeTrackingDTO tracking,
      VehicleNodeTrackingDTO nextTracking,
      PilotStateDTO pilot,
      PilotRole pilotRole,
      Map<Long, List<DummyPilotActivity>> dummyPilotActivityMap,
      SimulatorMode mode) {
    // Long.MAX_VALUE keeps such a pilot from passing any later time comparison.
    if (null == nextTracking || null == nextTracking.getEta()) {
      return Long.MAX_VALUE;
    } else {
      /* To add rest Days based on their next tracking eta*/
      if (nextTracking.getNode().getNodeType() == NodeType.CLIENT_WAREHOUSE) {
        // No rest is added at a client warehouse; the pilot is free when the vehicle leaves it.
        return nextTracking.getEtd().getMillis();
      }
      // Stays 0 unless the next node is a PITSTOP, so arrivals elsewhere get no away rest.
      Long restDuartionMillis = 0L;
      if (nextTracking != null) {
        // away rest is only taken when the pilot reaches a PS
        if (nextTracking.getNode().getNodeType().equals(NodeType.PITSTOP)) {
          restDuartionMillis =
              pilotRestService
                  .getRestTimeForAwayPilotAux(
                      tracking.getEtd(),
                      nextTracking.getEta(),
                      pilotRole,
                      tracking.getNode(),
                      nextTracking.getNode())
                  .longValue();
        }
      }
      // At the parent node, home rest comes from the rest service in HIRING and SIMULATOR modes;
      // other modes use dutyToRestMap.get(0) hours converted to milliseconds (an entry of 8 would
      // add 28,800,000). Elsewhere the away rest is added. Example: arriving at a PS at 18:00 with
      // 1 hour of away rest gives 19:00.
      return (nextTracking.getNode().equals(pilot.getParentNode())
          ? nextTracking.getEta().getMillis()
              + ((mode != null
                      && (mode.equals(SimulatorMode.HIRING)
                          || mode.equals(SimulatorMode.SIMULATOR)))
                  ? pilotRestService
                      .getRestTimeForHomePilotBasedOnRoundActivityDuration(
                          pilot, dummyPilotActivityMap)
                      .longValue()
                  : DutyConstant.dutyToRestMap.get(0).intValue()
                      * 60
                      * 60
                      * 1000L)
          : nextTracking.getEta().getMillis() + restDuartionMillis);
    }
  }

  @Override
  public List<PilotStateDTO> createShortageDryRuns(
      int pilotsRequired,
      VehicleNodeTrackingDTO tracking,
      Map<NodeDto, HomeAwayList> inputPilotMap,
      Map<VehicleNodeTrackingDTO, List<TripPilotDTO>> inputTrackingsMap,
      Map<NodeDto, Map<NodeDto, List<VehicleNodeTrackingDTO>>> inputTrackingNodeMap,
      DateTime referenceTime,
      Map<Long, List<VehicleNodeTrackingPilotRoleDTO>> pilotDummyActivityMap,
      SimulatorMode mode,
      Map<Long, List<DummyPilotActivity>> dummyPilotActivityMap,
      String thisRunId,
      Map<Long, List<SimulatedPilotActivityPlan>> simulatedPilotActivityPlanMap) {
    // Returned empty when no pilot can be moved.
    List<PilotStateDTO> shortagePilots = new ArrayList<>();
    NodeDto sourceNode =
        simulatorVehicleNodeTrackingService.getNodeDtoFromTrackingDto(tracking); // node1
    NodeDto destinationNode =
        simulatorVehicleNodeTrackingService.getNodeDtoFromTrackingDto(
            tracking.getNextTracking()); // node2
    /**
     * In SIMULATOR and HIRING modes, we take home pilots of the destination place to the source
     * place without a vehicle.
     */
    if (mode != null && (mode.equals(SimulatorMode.SIMULATOR) || mode.equals(SimulatorMode.HIRING))) {
      /* fetch home pilots of destination node */
      List<PilotStateDTO> homePilots =
          pilotService.getHomePilotsAtHub(inputPilotMap, destinationNode);
      // No home pilots at the destination means there is nothing to move.
      if (CollectionUtils.isEmpty(homePilots)) {
        return shortagePilots;
      }
      // Sorted so the pilots free earliest are taken first.
      sortService.sortPilotsByAllocatedTillTime(homePilots);
      // Travel time from the destination back to the source, with the four-hour fallback when
      // unknown.
      Long tatConsidered = this.getTatForPilotDryRun(destinationNode, sourceNode);
      // dry run starts so that it ends just before the tracking ETD
      Long dryRunStartTime = tracking.getEtd().getMillis() - tatConsidered - 10;
      // Pilots chosen for the vehicle-less move, up to pilotsRequired.
      List<PilotStateDTO> pilotsListSelected = new ArrayList<>();
      for (PilotStateDTO pilot : homePilots) {
        // Example: an ETD of 14:00 with 3 hours of travel gives a start of 10:59:59.990; a pilot
        // free at 11:00 is skipped, and one free at 10:00 is selected.
        if (pilot.getAllocatedTillTime().getMillis() > dryRunStartTime) {
          // DO not allot this pilot, it will be likely late
          continue;
        }
        pilotsListSelected.add(pilot);

        // shortagePilots is still empty here, so this stops once the selection alone reaches the
        // required number.
        if (pilotsRequired == shortagePilots.size() + pilotsListSelected.size()) {
          break;
        }
      }
      if (!CollectionUtils.isEmpty(pilotsListSelected)) {
        // move the selected pilots to the source node
        for (PilotStateDTO p : pilotsListSelected) {
          NodeDto removeFromNode = destinationNode;
          NodeDto addToNode = sourceNode;
          // Start plus travel is the ETD minus 10 ms, so each moved pilot is free just before the
          // tracking departs.
          Long tat = tatConsidered;
          // allocate the pilot till it reaches the destination
          p.setAllocatedTillTime(new DateTime(dryRunStartTime + tat));
          p.setAllocatedTillNode(sourceNode);
          // These pilots were home at the destination, so the removal uses its home list; at the
          // source they are filed as away unless the source is their parent.
          this.removePilotsFromSourceHub(p, removeFromNode, inputPilotMap);
          this.addPilotsToDestinationHub(p, addToNode, inputPilotMap);
          // Logged after the pool update with the same window, from the destination to the source.
          this.logPilotWiseDummyActivityMap(
              null,
              p,
              dummyPilotActivityMap,
              thisRunId,
              removeFromNode,
              addToNode,
              new DateTime(dryRunStartTime),
              dryRunStartTime + tat,
              simulatedPilotActivityPlanMap);
        }
        // Only pilots actually moved are returned.
        shortagePilots.addAll(pilotsListSelected);
      }
      return shortagePilots;
    } else {
      // Running the same on preplanned trips
      Long tatConsidered = this.getTatForPilotDryRun(destinationNode, sourceNode);
      // Window for a ride back: the start bound is the ETD minus travel minus one hour, and the
      // end bound is the ETD. Example: an ETD of 20:00 with 3 hours of travel accepts trackings
      // departing between 04:00 and 16:00 that arrive by 20:00. The pilot argument is null, which
      // SHORTAGE allows.
      List<VehicleNodeTrackingDTO> trackings =
          this.findTrackingOnWhichDryRunCanBeInitiated(
              destinationNode,
              sourceNode,
              null,
              inputTrackingNodeMap,
              inputTrackingsMap,
              PilotAllocationConstant.DRY_RUN_TYPE.SHORTAGE,
              tracking.getEtd().getMillis() - tatConsidered - 3600000L,
              tracking.getEtd().getMillis());
      // No acceptable tracking means no pilot can be brought over.
      if (CollectionUtils.isEmpty(trackings)) {
        return shortagePilots;
      }
      // Starting with allocation closer to the move-able trip

      sortService.sortByEtaOrEtd(trackings, Sort.Direction.DESC, SortParameter.ETD);
      // Latest departures are tried first. Example: candidates at 10:00 and 15:00 are tried 15:00
      // first.
      for (VehicleNodeTrackingDTO t : trackings) {
        // Trackings already full are skipped before any pilot is looked at.
        int availableSeats = t.getMaxPilots() - inputTrackingsMap.get(t).size();
        if (availableSeats < 1) {
          continue;
        }
        // Passed on to allocateSelectedPilots, which ignores it for dry runs.
        RequiredPilots requiredPilotsDetail =
            pilotService.getRequiredPilotSpecifications(inputTrackingsMap, t);
        // Candidates are the home pilots at the node this tracking departs from.
        List<PilotStateDTO> homePilots =
            pilotService.getHomePilotsAtHub(inputPilotMap, t.getNode());
        if (CollectionUtils.isEmpty(homePilots)) {
          continue;
        }
        List<PilotStateDTO> pilotsListSelected = new ArrayList<>();
        for (PilotStateDTO pilot : homePilots) {
          // Each home pilot is checked against this tracking at the reference time before it is
          // counted.
          if (pilotSelectionService.isPilotEligibleForAssignment(
              t,
              pilot,
              referenceTime,
              false,
              new EnumReference(PilotInEligibleReason.UNKNOWN),
              true,
              Boolean.FALSE)) {
            // Stops when no seat is left after the pilots already selected. Example: maxPilots 2,
            // 1 assigned and 1 selected leaves 0, so selection ends.
            if ((t.getMaxPilots() - inputTrackingsMap.get(t).size() - pilotsListSelected.size())
                <= 0) {
              break;
            }
            pilotsListSelected.add(pilot);
          }

          // Stops once the pilots from earlier trackings plus this selection reach the required
          // number.
          if (pilotsRequired == shortagePilots.size() + pilotsListSelected.size()) {
            break;
          }
        }
        // With dryRun true, validation only requires a non-empty selection.
        if (!CollectionUtils.isEmpty(pilotsListSelected)
            && this.validateAllocation(
                inputTrackingsMap, pilotsListSelected, requiredPilotsDetail, true)) {

          // Adds the selected pilots to this tracking as DRY_RUN trip pilots.
          this.allocateSelectedPilots(
              t,
              inputTrackingsMap,
              pilotsListSelected,
              requiredPilotsDetail,
              true,
              pilotDummyActivityMap,
              dummyPilotActivityMap,
              thisRunId,
              simulatedPilotActivityPlanMap);
          // Moves them in the pool to this tracking's next node and sets their free time with the
          // DRY_RUN role.
          this.syncInputPilotMap(
              t,
              t.getNextTracking(),
              inputPilotMap,
              pilotsListSelected,
              mode,
              PilotRole.DRY_RUN,
              dummyPilotActivityMap,
              thisRunId,
              simulatedPilotActivityPlanMap);
          // Pilots gathered across several trackings add up here.
          shortagePilots.addAll(pilotsListSelected);
          log.info("Shortage dry run created on tracking id {} for tracking id {}", t.getId(), tracking.getId());
        }

        // Otherwise the next, earlier-departing tracking is tried for the rest.
        if (pilotsRequired == shortagePilots.size()) {
          break; // allocated enough shortage runs
        }
      }
      // May hold fewer than pilotsRequired when the trackings ran out.
      return shortagePilots;
    }
  }
}
