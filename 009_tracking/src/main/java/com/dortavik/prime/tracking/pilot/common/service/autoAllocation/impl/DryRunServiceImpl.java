/*
 * Decides when pilots should travel between pitstops as dry runs, either riding as extra crew on a
 * vehicle's trip or travelling without a vehicle, and writes each decision into shared in-memory
 * planning structures. sendWaitingPilotsHome walks pilots in the order they become free and tries
 * to return those waiting away from home to their parent hub.
 * maintainPilotToTrackingRatioAtPitstop compares per origin-destination pilot buffers with the
 * supply at each end and moves pilots toward the end that lacks them. Both paths use
 * findTrackingOnWhichDryRunCanBeInitiated to pick and sort candidate trackings, then seat pilots
 * through PilotAllocationService or add PilotDryRunRequestDto entries to a request map keyed
 * "source->destination". The supply pool, in-memory state map, trip map and pilot-to-tracking map
 * are changed in place, so each decision sees the effects of those made before it.
 */
package com.dortavik.prime.tracking.pilot.common.service.autoAllocation.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.dto.HopPolylineDto;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.BasicPilotInfoDTO;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.PilotDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.UserDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.CustomVehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.PilotManagementTripDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.common.enums.vehicle.ClientBusinessType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Client;
import com.dortavik.prime.tracking.pilot.common.model.mysql.DoubleDriverPair;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Vehicle;
import com.dortavik.prime.tracking.common.service.ClientService;
import com.dortavik.prime.tracking.common.service.HopPolylineService;
import com.dortavik.prime.tracking.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.constants.DutyConstant;
import com.dortavik.prime.tracking.pilot.common.constants.PilotAllocationConstant;
import com.dortavik.prime.tracking.pilot.common.dto.PilotDryRunRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.PilotStateDTO;
import com.dortavik.prime.tracking.pilot.common.dto.pilotManagement.AllocationDtoWithPilotId;
import com.dortavik.prime.tracking.pilot.common.dto.pilotManagement.AutoAllocationDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilotManagement.PilotAutoAllocationParamsDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilotManagement.PilotSendHomeReasonCount;
import com.dortavik.prime.tracking.pilot.common.dto.pilotManagement.RequiredPilotsDetail;
import com.dortavik.prime.tracking.pilot.common.dto.simulation.HomeAwayList;
import com.dortavik.prime.tracking.pilot.common.enums.PilotTypeInSupplyPool;
import com.dortavik.prime.tracking.pilot.common.enums.SimulatorMode;
import com.dortavik.prime.tracking.pilot.common.model.mongo.AutoAllocationFinalStatistics;
import com.dortavik.prime.tracking.pilot.common.model.mysql.autoAllocation.OdPairPilotBuffer;
import com.dortavik.prime.tracking.pilot.common.service.DoubleDriverService;
import com.dortavik.prime.tracking.pilot.common.service.autoAllocation.DryRunService;
import com.dortavik.prime.tracking.pilot.common.service.autoAllocation.PilotAllocationService;
import com.dortavik.prime.tracking.pilot.common.service.simulation.algo.SimulatorPilotService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring service implementing DryRunService. Its fields hold only collaborating services, so every
 * pool and map a run works on arrives as a parameter and is changed in place.
 */
@Service
public class DryRunServiceImpl implements DryRunService {
  private static final Logger log = LoggerFactory.getLogger(DryRunServiceImpl.class);

  /**
   * Provides the shared allocation steps used here: the destination node of a tracking, pool
   * copies, eligible-pilot search, validation, seat counts, seating, and syncing of the supply
   * pool and in-memory state after a move.
   */
  @Autowired
  public PilotAllocationService pilotAllocationService;
  /**
   * Gives the hop polylines whose distance and time deltas drive route comparisons, dry-run travel
   * times and the sort order of candidate trackings.
   */
  @Autowired
  HopPolylineService hopPolylineService;
  /**
   * Maps a client to its business type, which decides whether a warehouse stop counts as
   * industrial unloading.
   */
  @Autowired
  public ClientService clientService;
  /**
   * Gives the largest route detour allowed for a client business type when a pilot's home pitstop
   * is fitted into a trip.
   */
  @Autowired
  PrimePropertyService primePropertyService;
  /**
   * Splits home pilots into on-duty and resting lists for the without-vehicle selection.
   */
  @Autowired
  SimulatorPilotService simulatorPilotService;
  /**
   * Tells whether a tracking needs two drivers, which changes how many pilots each tracking is
   * counted as needing.
   */
  @Autowired
  DoubleDriverService doubleDriverService;

  /**
   * Decides whether the pilot described by pilotStates may be sent from allocatedTillHubDto back
   * to its parent hub, returning false at the first failing check and raising the matching counter
   * in reasonCount for some of them. To pass, the pilot needs a user entry and a state, a parent
   * node in hubsToRunAutoAllocation, and a current node in hubsForExcessDryRun that is a pitstop
   * other than the parent hub and is listed in dryRunWVNodes. Its previous activity must also not
   * be a dry run. A null pilotStates, which sendWaitingPilotsHome passes for pilots outside the
   * with-vehicle nodes, always ends in false.
   */
  public boolean isPilotEligibleForSendingHome(Long pilotId, AutoAllocationDto allocationDto,
      Long allocatedTillTime,
      NodeDto allocatedTillHubDto,
      PilotSendHomeReasonCount reasonCount,
      PilotStateDTO pilotStates,
      List<NodeDto> hubsToRunAutoAllocation,
      Map<Long, User> userMap,
      Map<Long, Map<Long, CustomVehicleNodeTrackingDto>> pilotToTrackingMap,
      Map<NodeDto, Map<NodeDto, List<CustomVehicleNodeTrackingDto>>> demandPool,
      Map<NodeDto, HomeAwayList> supplyPool,
      Map<Long, PilotManagementTripDto> trackingIdMatchListMap,
      Map<Long, AutoAllocationDto> pilotToInMemoryStateMap,
      Map<String, List<DoubleDriverPair>> doubleDriverPairMap,
      Map<Long, List<BasicPilotInfoDTO>> trackingIdPilotsMap, Map<String, Vehicle> vehicleMap,
      List<PilotStateDTO> pilotsFound, List<NodeDto> hubsForExcessDryRun,
      PilotAutoAllocationParamsDto inputParams, Map<Long, List<NodeDto>> routeSequenceMap) {

    // Pilots missing from userMap are counted under noEntryInUser and rejected before any other
    // check.
    if (userMap.get(pilotId) == null) {
      log.debug(inputParams.getLogMarker() + " DRY RUN: pilot states present but not in user map. "
          + "pilot id {}", pilotId);
      reasonCount.setNoEntryInUser(reasonCount.getNoEntryInUser() + 1);
      return false;
    }
    if (pilotStates == null) {
      log.info(inputParams.getLogMarker() + " DRY RUN: STATES IS NULL {}", pilotId);
      return false;
    }
    // Only pilots whose parent hub is one where auto allocation runs in this cycle may be sent
    // back to it.
    NodeDto parentNode = pilotStates.getParentNode();
    if (!hubsToRunAutoAllocation.contains(parentNode)) {
      log.info(inputParams.getLogMarker() + " DRY RUN: Auto allocation not running for parent "
          + "hub {} {}", pilotStates.getParentNode().getNodeId(), pilotId);
      return false;
    }
    if (!hubsForExcessDryRun.contains(allocatedTillHubDto)) {
      log.info(inputParams.getLogMarker() + " DRY RUN: Excess Dry Run not eligible from Hub {} for "
          + "pilot {}", allocatedTillHubDto, pilotId);
      return false;
    }
    // A pitstop that is the pilot's own parent hub needs no return trip, and a pitstop outside
    // dryRunWVNodes cannot start a with-vehicle dry run. Both cases are counted under
    // allocatedHubParent.
    if (allocatedTillHubDto != null && allocatedTillHubDto.getNodeType().equals(NodeType.PITSTOP)
        && (allocatedTillHubDto.getNodeId().equals(allocationDto.getParentHubId())
        || !inputParams.getDryRunWVNodes().contains(allocatedTillHubDto))) {
      reasonCount.setAllocatedHubParent(reasonCount.getAllocatedHubParent() + 1);
      log.info(inputParams.getLogMarker() + " DRY RUN: allocated till hub is (Parent "
          + "Pitstop or other non-Pitstop) {}", pilotId);
      return false;
    } else if (allocatedTillHubDto == null
        || !allocatedTillHubDto.getNodeType().equals(NodeType.PITSTOP)) {
      reasonCount.setAllocatedTillHubNull(reasonCount.getAllocatedTillHubNull() + 1);
      log.info(inputParams.getLogMarker() + " DRY RUN: allocated till hub null {}", pilotId);
      return false;
    } else {
      // previous activity as dry run, cannot be sent again
      if (allocationDto.isPreviousActivityDryRun()) {
        log.info(inputParams.getLogMarker() + " DRY RUN: previous activity is dry run {}", pilotId);
        return false;
      }
      // check if the trip is planned on the allocated hub
      if (pilotToTrackingMap.get(pilotId) != null && pilotToTrackingMap.get(pilotId)
          .get(allocatedTillHubDto.getNodeId()) != null) {
        // 4-6 hour check
        if (canAnotherPilotBeAllocatedOnTracking(demandPool, supplyPool, pilotStates,
            trackingIdMatchListMap, pilotToInMemoryStateMap, pilotToTrackingMap.get(pilotId)
                .get(allocatedTillHubDto.getNodeId()), pilotsFound, inputParams, trackingIdPilotsMap,
            routeSequenceMap)) {
          return true;
        } else {
          log.info(inputParams.getLogMarker() + " DRY RUN: pilot is allocated on 4-6 hour window {}",
              pilotId);
          return false;
        }
      } else {
        // With no tracking planned at this hub, the pilot holds no seat that would have to be
        // refilled.
        return true;
      }
    }
  }


  /*
   * Checks whether another pilot can take this pilot's place on the tracking it is allocated to.
  */
  private boolean canAnotherPilotBeAllocatedOnTracking(
      Map<NodeDto, Map<NodeDto, List<CustomVehicleNodeTrackingDto>>> demandPool,
      Map<NodeDto, HomeAwayList> supplyPool,
      PilotStateDTO pilotStates,
      Map<Long, PilotManagementTripDto> trackingIdMatchListMap,
      Map<Long, AutoAllocationDto> pilotToInMemoryStateMap,
      CustomVehicleNodeTrackingDto currentTracking,
      List<PilotStateDTO> pilotsFound,
      PilotAutoAllocationParamsDto inputParams,
      Map<Long, List<BasicPilotInfoDTO>> trackingIdPilotsMap,
      Map<Long, List<NodeDto>> routeSequenceMap) {

    DateTime etd = currentTracking.getCurrentTrackingDto().getEtd();
    if (etd.isAfter(DateTime.now().plus(21600000L))) {
      log.info(inputParams.getLogMarker() + " Pilot allocated in 6-12 hour window {}",
          pilotStates.getId());
      return true;
    } else { // within the next 6 hours
      NodeDto source = currentTracking.getCurrentTrackingDto().getNode();
      NodeDto destination = pilotAllocationService.getDestinationNodeForTracking(
          trackingIdMatchListMap, trackingIdPilotsMap, pilotToInMemoryStateMap, routeSequenceMap,
          currentTracking);
      Long trackingId = currentTracking.getCurrentTrackingDto().getId();
      // A pilot already in the away-dry list for this source and destination is already moving as
      // a dry run, so the check fails.
      if (!CollectionUtils.isEmpty(supplyPool.get(source).getAwayDryPilots())
          && !CollectionUtils.isEmpty(supplyPool.get(source).getAwayDryPilots().get(destination))) {
        List<Long> pilotIds = supplyPool.get(source).getAwayDryPilots().get(destination).stream()
            .map(PilotStateDTO::getId).collect(Collectors.toList());
        if (pilotIds.contains(pilotStates.getId())) {
          log.info(inputParams.getLogMarker() + " Pilot already allocated as dry run {}",
              pilotStates.getId());
          return false;
        }
      }
      // fetch all trackings that start / end at the node so that pilot buffer is maintained for
      // even the passed pilots
      List<CustomVehicleNodeTrackingDto> alltrackings = getTrackingsStartingOrEndingAtHub(
          demandPool, source, destination);
      // Only trackings leaving strictly before this one can change who is at the node when it
      // departs; later trackings are dropped from the replay.
      List<CustomVehicleNodeTrackingDto> trackingsLeavingBeforeCurrentTracking = alltrackings
          .stream().filter(x -> x.getCurrentTrackingDto().getEtd()
              .isBefore(currentTracking.getCurrentTrackingDto().getEtd())).collect(
              Collectors.toList());
      // The replacement search works on copies, so the replayed departures and removals below are
      // applied to copied structures rather than the live pool and map.
      Map<NodeDto, HomeAwayList> supplyPoolForObservationWindow =
          pilotAllocationService.copySupplyPool(supplyPool);
      Map<Long, AutoAllocationDto> pilotStateMapForObservationWindow =
          pilotAllocationService.copyPilotToInMemoryStateMap(pilotToInMemoryStateMap);
      // Replays the earlier departures on the copies, giving the pool as it will stand when this
      // tracking leaves.
      getSupplyPoolAndStateMapForThisInstant(supplyPool, supplyPoolForObservationWindow,
          pilotToInMemoryStateMap, pilotStateMapForObservationWindow, source, destination,
          trackingsLeavingBeforeCurrentTracking, trackingIdMatchListMap, inputParams);

      // These lists are read from the copy once. The removals below act on the same list objects,
      // so the search runs on the pool without the pilot and its co-pilot.
      List<PilotStateDTO> awayPilots = supplyPoolForObservationWindow.get(source).getAwayPilots()
          .get(destination);
      List<PilotStateDTO> homePilots = supplyPoolForObservationWindow.get(source).getHomePilots()
          .get(source);
      PilotStateDTO pilotStateDTO = getPilotStateDTOFromSupplyPool(supplyPoolForObservationWindow,
          pilotStates.getId(), source, destination);
      // If the pilot is not found under this source and destination in the copied pool, no swap is
      // possible.
      if (pilotStateDTO == null) {
        return false;
      }
      // Any exception from the removal is treated as the pilot being unavailable and fails the
      // check.
      try {
        supplyPoolForObservationWindow.get(source).getAwayPilots().get(destination).remove
            (pilotStateDTO);
      } catch (Exception e) {
        log.info("Pilot is already allocated for dry run {}", pilotStateDTO.getId());
        return false;
      }
      // check if the trip is SD, also remove the co-pilot from pilot states.
      PilotManagementTripDto tripDto = trackingIdMatchListMap.get(trackingId);
      if (tripDto != null) {
        List<BasicPilotInfoDTO> pilots = tripDto.getPilots().stream()
            .filter(x -> !x.getPilotRole().equals(PilotRole.DRY_RUN)).collect(Collectors.toList());
        if (pilots.size() >= 2) {
          Long coPilotId = pilots.stream().map(UserDto::getId)
              .filter(x -> !x.equals(pilotStateDTO.getId())).findFirst().orElse(null);
          if (coPilotId != null) {
            PilotStateDTO coPilot = getPilotStateDTOFromSupplyPool(supplyPoolForObservationWindow,
                coPilotId, source, destination);
            if (coPilot == null) {
              coPilot = getPilotStateDTOFromSupplyPool(supplyPoolForObservationWindow, coPilotId,
                  source, source);
              supplyPoolForObservationWindow.get(source).getHomePilots().get(source)
                  .remove(coPilot);
            } else {
              supplyPoolForObservationWindow.get(source).getAwayPilots().get(destination)
                  .remove(coPilot);
            }
          }
        }
      }
      boolean isPitstop = destination.getNodeType() == NodeType.PITSTOP;
      // Asks for exactly one eligible pilot from the copied away and home lists, judged against
      // this tracking's ETD and next stop. Any pilot found lands in the caller's pilotsFound list.
      pilotAllocationService.getEligiblePilotsFromSuppliedPool(awayPilots, homePilots,
          new ArrayList<>(), pilotsFound, 1,
          currentTracking.getCurrentTrackingDto().getEtd(), pilotStateMapForObservationWindow,
          currentTracking.getCurrentTrackingDto(), currentTracking.getNextTrackingDto(),
          true, inputParams, false);
      // Example: if the copy held only the pilot and its co-pilot, both were removed above,
      // nothing is found, and the pilot must stay.
      if (CollectionUtils.isEmpty(pilotsFound)) {
        log.info(inputParams.getLogMarker() + " No pilots found to replace pilot {}",
            pilotStates.getId());
        return false;
      } else {
        log.info(inputParams.getLogMarker() + " Pilots found to replace pilot {} is {}",
            pilotStates.getId(), pilotsFound.get(0).getId());
        return true;
      }
    }
  }

  /**
   * Brings the observation-window copies up to the moment the current tracking leaves by replaying
   * each earlier tracking's crew movement. For each pilot on an earlier tracking's trip, the state
   * is looked up in the copy as a home pilot at that tracking's node, then as an away pilot toward
   * its next node. The found state is passed with the copied maps to
   * syncInMemoryStateMapAndSupplyPoolAux; the two new HashMaps passed alongside are not kept
   * afterwards.
   */
  private void getSupplyPoolAndStateMapForThisInstant(Map<NodeDto, HomeAwayList> supplyPool,
      Map<NodeDto, HomeAwayList> supplyPoolForObservationWindow,
      Map<Long, AutoAllocationDto> pilotToInMemoryStateMap,
      Map<Long, AutoAllocationDto> pilotStateMapForObservationWindow,
      NodeDto source, NodeDto destination,
      List<CustomVehicleNodeTrackingDto> trackingsLeavingBeforeCurrentTracking,
      Map<Long, PilotManagementTripDto> trackingIdMatchListMap,
      PilotAutoAllocationParamsDto inputParams) {
    for (CustomVehicleNodeTrackingDto customVehicleNodeTrackingDto : trackingsLeavingBeforeCurrentTracking) {
      Long trackingId = customVehicleNodeTrackingDto.getCurrentTrackingDto().getId();
      NodeDto currentSource = customVehicleNodeTrackingDto.getCurrentTrackingDto().getNode();
      NodeDto currentDestination = customVehicleNodeTrackingDto.getNextTrackingDto().getNode();
      PilotManagementTripDto tripDto = trackingIdMatchListMap.get(trackingId);
      List<BasicPilotInfoDTO> pilots = new ArrayList<>();
      // A tracking with no trip in trackingIdMatchListMap leaves the pilot list empty, so the loop
      // body, including tripDto.getEtd(), is never reached for it.
      if(tripDto != null) {
        pilots.addAll(trackingIdMatchListMap.get(trackingId).getPilots());
      }
      for (BasicPilotInfoDTO pilot : pilots) {
        PilotStateDTO pilotStates = getPilotStateDTOFromSupplyPool(
            supplyPoolForObservationWindow, pilot
                .getId(),
            currentSource, currentSource);
        // A pilot still at home has source equal to destination in the pool; otherwise it is filed
        // as an away pilot toward the tracking's next node.
        if (pilotStates == null) {
          pilotStates = getPilotStateDTOFromSupplyPool
              (supplyPoolForObservationWindow, pilot
                  .getId(),
                  currentSource, currentDestination);
        }
        if (pilotStates != null) {
          pilotAllocationService.syncInMemoryStateMapAndSupplyPoolAux(pilotStates, pilot
                  .getPilotRole(),
              new HashMap<>(), pilotStateMapForObservationWindow,
              new HashMap<>(), supplyPoolForObservationWindow,
              tripDto.getEtd(), inputParams, customVehicleNodeTrackingDto);
        } else {
          // Only logged; the other pilots of the same trip are still replayed.
          log.error(inputParams.getLogMarker() + " pilot states is null for pilot id {}",
              pilot.getId());
        }
      }
    }
  }

  /**
   * Collects every demand-pool tracking whose source or destination is either given node. Example:
   * for source A and destination B, the lists for A→C, C→B and B→A are included, while C→D is not.
   * Each list is added once, because each key pair is visited once.
   */
  private List<CustomVehicleNodeTrackingDto> getTrackingsStartingOrEndingAtHub(
      Map<NodeDto, Map<NodeDto, List<CustomVehicleNodeTrackingDto>>> demandPool,
      NodeDto source, NodeDto destination) {
    List<CustomVehicleNodeTrackingDto> relevantTrackings = new ArrayList<>();
    for (NodeDto sourceNode : demandPool.keySet()) {
      Map<NodeDto, List<CustomVehicleNodeTrackingDto>> trackingsEndingAtHub = demandPool
          .get(sourceNode);
      for (NodeDto destinationNode : trackingsEndingAtHub.keySet()) {
        List<CustomVehicleNodeTrackingDto> trackings = trackingsEndingAtHub
            .get(destinationNode);
        if (sourceNode.equals(source) || sourceNode.equals(destination) ||
            destinationNode.equals(source) || destinationNode.equals(destination)) {
          relevantTrackings.addAll(trackings);
        }
      }
    }
    return relevantTrackings;
  }

  /**
   * Moves dryRunPilotsRequired pilots from dryRunSource to dryRunDestination to cover a shortage
   * there. It first seats home pilots of the source on SHORTAGE-eligible trackings leaving the
   * source, in the order findTrackingOnWhichDryRunCanBeInitiated sorted them. If fewer are seated
   * than required, dry runs without vehicle are enabled, and the destination is in dryRunWOVNodes,
   * the remainder become without-vehicle requests in the given map. That map is returned; callers
   * pass the excess end of a pair as the source.
   */
  private Map<String, List<PilotDryRunRequestDto>> initiateDryRunsIfPossible(
      Map<String, List<PilotDryRunRequestDto>> sourceDestinationToDryRunRequestDtoMap,
      Map<NodeDto, Map<NodeDto, List<CustomVehicleNodeTrackingDto>>> demandPool,
      Map<NodeDto, HomeAwayList> supplyPool,
      Map<Long, PilotManagementTripDto> trackingIdMatchListMap,
      Map<Long, AutoAllocationDto> pilotToInMemoryStateMap,
      List<CustomVehicleNodeTrackingDto> demandPoolInputTrackings,
      Map<Long, List<BasicPilotInfoDTO>> trackingIdPilotsMap,
      Map<String, Vehicle> vehicleMap,
      Map<Long, AutoAllocationFinalStatistics> autoAllocationFinalStatsMap,
      Map<String, AutoAllocationFinalStatistics> autoAllocationPurePilotDryMap,
      Boolean createDryRunWithoutVehicle,
      Map<NodeDto, Map<NodeDto, List<CustomVehicleNodeTrackingDto>>> allocatedPool,
      Map<Long, User> userMap,
      Map<String, Client> clientMap,
      NodeDto dryRunSource,
      NodeDto dryRunDestination,
      Long dryRunPilotsRequired, PilotAutoAllocationParamsDto inputParams) {

    List<PilotStateDTO> fetchedPilots = new ArrayList<>();

    // An empty route sequence map and MPS hub list are passed. The SHORTAGE eligibility check does
    // not read the hub list.
    List<CustomVehicleNodeTrackingDto> possibleTrackingDtos = findTrackingOnWhichDryRunCanBeInitiated(
        dryRunSource, dryRunDestination, demandPool, allocatedPool, clientMap,
        trackingIdMatchListMap, PilotAllocationConstant.DRY_RUN_TYPE.SHORTAGE, new HashMap<>(),
        new ArrayList<>(), inputParams, trackingIdPilotsMap, pilotToInMemoryStateMap);
    // Seat counts are computed once for all candidate trackings before any seating; a null
    // candidate list gives an empty map.
    Map<Long, Integer> trackingIdAvailableSeatMap = populateTrackingIdAvailableSeatsMap(
        possibleTrackingDtos, trackingIdPilotsMap, trackingIdMatchListMap, vehicleMap, inputParams);
    if (!CollectionUtils.isEmpty(possibleTrackingDtos)) {
      log.info(inputParams.getLogMarker() + " Number of valid trackings between {} and {} is {}",
          dryRunSource,
          dryRunDestination, possibleTrackingDtos.size());
      fetchedPilots = allocateDryRunOnPitstopVehicle(dryRunPilotsRequired.intValue(),
          possibleTrackingDtos, supplyPool, pilotToInMemoryStateMap, trackingIdMatchListMap,
          trackingIdAvailableSeatMap,
          autoAllocationFinalStatsMap, trackingIdPilotsMap, inputParams);
      if (!CollectionUtils.isEmpty(fetchedPilots)) {
        log.info(inputParams.getLogMarker() + " Number of fetched pilots between {} and {} is {}",
            dryRunSource, dryRunDestination, fetchedPilots.size());
      }
    }
    // Example: with 3 required and 2 seated, 1 pilot is left for a without-vehicle request; with 3
    // seated, the map comes back unchanged by this step.
    if (fetchedPilots.size() == dryRunPilotsRequired) {
      return sourceDestinationToDryRunRequestDtoMap;
    } else if (createDryRunWithoutVehicle && inputParams.getDryRunWOVNodes()
        .contains(dryRunDestination)) {
      for (PilotDryRunRequestDto dryRunRequestDto : allocateDryRunWithoutVehicle(
          dryRunSource, dryRunDestination, supplyPool,
          dryRunPilotsRequired.intValue() - fetchedPilots.size(),
          pilotToInMemoryStateMap, autoAllocationPurePilotDryMap, userMap, vehicleMap, inputParams)) {
        updateDryRunRequestMap(sourceDestinationToDryRunRequestDtoMap, dryRunSource.getNodeId(),
            dryRunDestination.getNodeId(), dryRunRequestDto);
      }
    } else {
      log.info(inputParams.getLogMarker() + " Pilot buffer cannot be maintained due to shortage "
              + "between source {} and destination {}", dryRunDestination.getNodeId(),
          dryRunSource.getNodeId());
    }
    return sourceDestinationToDryRunRequestDtoMap;
  }

  /**
   * Gives the travel time for a dry run from the hop polyline between the two nodes, using the
   * vehicle's type or the fixed "TYPE_22" type when no vehicle is given. Returns null when no
   * polyline exists; the callers in this class then fall back to 14400000 ms, which is four hours.
   */
  private Long getTatForPilotDryRun(NodeDto dryRunSource,
      NodeDto dryRunDestination, Vehicle vehicle) {
    Long tat = null;
    HopPolylineDto hopPolyline = hopPolylineService.getHopPolyline(dryRunSource.getNodeType(),
        dryRunSource.getNodeId(), dryRunDestination.getNodeType(), dryRunDestination.getNodeId()
        , true);
    if (hopPolyline != null) {
      tat = hopPolyline.getDeltaMillis(
          vehicle == null ? "TYPE_22" : vehicle.getVehicleType());
    }
    return tat;
  }


  /**
   * Lists the trackings leaving dryRunSourceNode that a dry-run pilot could ride toward
   * dryRunDestinationNode, sorted by estimated arrival there. Candidates come from both the
   * unallocated demand pool and the allocated pool at the source. Each is marked for
   * client-warehouse unloading, judged by the EXCESS or SHORTAGE rules, and kept only if its ETD
   * is not already past. Returns null rather than an empty list when the source has no trackings
   * in either pool, so callers test the result with CollectionUtils.isEmpty.
   */
  public List<CustomVehicleNodeTrackingDto> findTrackingOnWhichDryRunCanBeInitiated(
      NodeDto dryRunSourceNode,
      NodeDto dryRunDestinationNode,
      Map<NodeDto, Map<NodeDto, List<CustomVehicleNodeTrackingDto>>> demandPool,
      Map<NodeDto, Map<NodeDto, List<CustomVehicleNodeTrackingDto>>> allocatedPool,
      Map<String, Client> clientMap,
      Map<Long, PilotManagementTripDto> pilotManagementTripDtoMap,
      PilotAllocationConstant.DRY_RUN_TYPE dryRunType, Map<Long, List<NodeDto>> routeSequenceMap,
      List<NodeDto> hubsForMPSDryRun, PilotAutoAllocationParamsDto inputParams,
      Map<Long, List<BasicPilotInfoDTO>> trackingIdPilotsMap,
      Map<Long, AutoAllocationDto> pilotToInMemoryStateMap) {
    if (CollectionUtils.isEmpty(demandPool.get(dryRunSourceNode)) && CollectionUtils.isEmpty(allocatedPool.get
        (dryRunSourceNode))) {
      return null;
    }
    List<CustomVehicleNodeTrackingDto> possibleTrackings = new ArrayList<>();
    List<CustomVehicleNodeTrackingDto> unAllocatedPossibleTrackings =
        CollectionUtils.isEmpty(demandPool.get(dryRunSourceNode)) ?
            new ArrayList<>() : demandPool.get(dryRunSourceNode).values()
            .stream().flatMap(Collection::stream).collect(Collectors.toList());
    List<CustomVehicleNodeTrackingDto> allocatedPossibleTrackings =
        CollectionUtils.isEmpty(allocatedPool.get(dryRunSourceNode)) ?
            new ArrayList<>() : allocatedPool.get(dryRunSourceNode).values()
            .stream().flatMap(Collection::stream).collect(Collectors.toList());
    if (!CollectionUtils.isEmpty(unAllocatedPossibleTrackings)) {
      possibleTrackings.addAll(unAllocatedPossibleTrackings);
    }
    if (!CollectionUtils.isEmpty(allocatedPossibleTrackings)) {
      possibleTrackings.addAll(allocatedPossibleTrackings);
    }
    if (CollectionUtils.isEmpty(possibleTrackings)) {
      return null;
    }
    List<CustomVehicleNodeTrackingDto> possibleAnswers = new ArrayList<>();
    log.info("{} Possible trackings {}", inputParams.getLogMarker(), possibleTrackings.size());
    for (CustomVehicleNodeTrackingDto dto : possibleTrackings) {
      VehicleNodeTrackingDto currTracking = dto.getCurrentTrackingDto();
      VehicleNodeTrackingDto nextTracking = dto.getNextTrackingDto();
      Boolean cwhUnloading = false;
      Boolean nonIndustrialCwhUnloading = false;
      Client client = clientMap.get(currTracking.getClientCode());
      ClientBusinessType businessType = clientService.getClientBusinessType(client);
      List<VehicleNodeTrackingDto> orderedNodes = dto.getOrderedNodes();
      NodeDto nextNode = pilotAllocationService
          .getDestinationNodeForTracking(pilotManagementTripDtoMap, trackingIdPilotsMap,
              pilotToInMemoryStateMap, routeSequenceMap, dto);
      // Unloading is marked when the next node is a client warehouse. It is also marked when the
      // vehicle moves to a new journey and the first client-warehouse stop in orderedNodes belongs
      // to an industrial client (cwhUnloading) or a non-industrial one
      // (nonIndustrialCwhUnloading). With a known business type the loop stops at the first
      // warehouse; with a null business type, neither flag is set.
      if (nextNode.getNodeType() == NodeType.CLIENT_WAREHOUSE) {
        cwhUnloading = true;
      } else if (!currTracking.getJourneyId().equals(nextTracking.getJourneyId())
          && !CollectionUtils.isEmpty(orderedNodes)) {
        for (VehicleNodeTrackingDto vnt : orderedNodes) {
          if (vnt.getNodeType() == NodeType.CLIENT_WAREHOUSE && businessType != null
              && businessType.equals(ClientBusinessType.INDUSTRIAL)) {
            cwhUnloading = true;
            break;
          }
          if (vnt.getNodeType() == NodeType.CLIENT_WAREHOUSE && businessType != null
              && !businessType.equals(ClientBusinessType.INDUSTRIAL)) {
            nonIndustrialCwhUnloading = true;
            break;
          }
        }
      }
      Boolean isEligible;
      if (dryRunType.equals(PilotAllocationConstant.DRY_RUN_TYPE.EXCESS)) {
        isEligible = isTrackingEligibleForExcessDryRun(currTracking, nextTracking, dryRunSourceNode,
            businessType, nonIndustrialCwhUnloading, cwhUnloading, hubsForMPSDryRun,
            orderedNodes, pilotManagementTripDtoMap, routeSequenceMap, dryRunType, inputParams,
            dryRunDestinationNode, nextNode);
      } else {
        isEligible = isTrackingEligibleForShortageDryRun(cwhUnloading,
            nonIndustrialCwhUnloading, currTracking, nextTracking, inputParams,
            dryRunDestinationNode,
            nextNode);
      }
      // Trackings whose ETD is already before the current clock are dropped even when eligible.
      if (isEligible && !currTracking.getEtd().isBefore(DateTime.now())) {
        possibleAnswers.add(dto);
      }
    }
    // The sort key is the arrival time at the destination: the next tracking's ETA when it stops
    // there directly, otherwise the ETD plus the source-to-destination hop time for "TYPE_22".
    // Example: a tracking reaching the destination at 14:00 sorts ahead of one leaving at 11:00
    // with a four-hour hop, which arrives at 15:00. The key, and so a hop lookup, is computed on
    // each comparison.
    possibleAnswers.sort(
        Comparator.comparing(
            (CustomVehicleNodeTrackingDto x) -> x.getNextTrackingDto().getNode()
                .equals(dryRunDestinationNode) ? x.getNextTrackingDto().getEta() : x
                .getCurrentTrackingDto().getEtd()
                .plus(hopPolylineService.getHopPolyline(dryRunSourceNode,
                    dryRunDestinationNode, true).getDeltaMillis("TYPE_22")))
    );
    return possibleAnswers;
  }

  /**
   * SHORTAGE rules reject a tracking in three cases: any warehouse unloading, an ETD later than
   * the reference time plus the allocation window plus 30 minutes, or a next node that is a
   * pitstop other than the dry-run destination, compared by node id. Every other tracking passes,
   * including one whose next node is not a pitstop.
   */
  private Boolean isTrackingEligibleForShortageDryRun(Boolean cwhUnloading,
      Boolean nonIndustrialCwhUnloading, VehicleNodeTrackingDto currentTracking,
      VehicleNodeTrackingDto nextTracking, PilotAutoAllocationParamsDto inputParams,
      NodeDto dryRunDestinationNode, NodeDto nextNode) {
    if (cwhUnloading || nonIndustrialCwhUnloading) {
      log.info("{} Not eligible: CWH Unloading/loading for tracking {}",
          inputParams.getLogMarker(), currentTracking.getId());
      return false;
    } else if (currentTracking.getEtd().isAfter(
        inputParams.getReferenceTime()
            .plus(inputParams.getAutoAllocationWindow() + 1000 * 60 * 30))) {
      log.info("{} Not eligible: Current tracking ETD is not in allocation window {}",
          inputParams.getLogMarker(), currentTracking.getId());
      return false;

    } else if (nextNode.getNodeType().equals(NodeType.PITSTOP)
        && !nextNode.getNodeId().equals(dryRunDestinationNode.getNodeId())) {
      log.info("{} Not eligible: Next tracking is not a pitstop/not a parent pitstop {}, hub: {}",
          inputParams.getLogMarker(), nextTracking.getNodeId());
      return false;
    }
    log.info("{} Tracking eligible for shortage dry run {}", inputParams.getLogMarker(),
        currentTracking.getId());
    return true;
  }


  /**
   * EXCESS rules, where "unloading" means either unloading flag. (1) A next pitstop other than the
   * destination, without unloading, rejects. (2) Industrial unloading with the destination as next
   * node rejects. (3) Otherwise the tracking passes if its source is an MPS dry-run hub for a
   * non-SHORTAGE type, if there is no unloading, or if the destination is next. A tracking that
   * unloads before a different next node must also allow the home pitstop before its first
   * warehouse stop within the detour limit. (4) Everything else rejects.
   */
  private Boolean isTrackingEligibleForExcessDryRun(VehicleNodeTrackingDto currTracking,
      VehicleNodeTrackingDto nextTracking,
      NodeDto dryRunSourceNode, ClientBusinessType businessType,
      Boolean nonIndustrialCwhUnloading, Boolean cwhUnloading,
      List<NodeDto> hubsForMPSDryRun, List<VehicleNodeTrackingDto> orderedNodes,
      Map<Long, PilotManagementTripDto> pilotManagementTripDtoMap,
      Map<Long, List<NodeDto>> routeSequenceMap,
      PilotAllocationConstant.DRY_RUN_TYPE dryRunType, PilotAutoAllocationParamsDto inputParams,
      NodeDto dryRunDestinationNode,
      NodeDto nextNode) {
    if (nextNode.getNodeType().equals(NodeType.PITSTOP) &&
        !nextNode.getNodeId().equals(dryRunDestinationNode.getNodeId())
        && !(cwhUnloading || nonIndustrialCwhUnloading)) {
      return false;
    } else if (cwhUnloading && nextNode.equals(dryRunDestinationNode)) {
      return false;
    }
    else if ((!CollectionUtils.isEmpty(hubsForMPSDryRun) &&
        hubsForMPSDryRun.contains(dryRunSourceNode) &&
        !dryRunType.equals(PilotAllocationConstant.DRY_RUN_TYPE.SHORTAGE)) ||
        !(cwhUnloading || nonIndustrialCwhUnloading) || nextNode.equals(dryRunDestinationNode)) {
      if ((cwhUnloading || nonIndustrialCwhUnloading) && !nextNode.equals(dryRunDestinationNode)) {
        // The detour is checked only up to the first client-warehouse node; without one there is
        // nowhere to fit the home pitstop, so the tracking fails.
        VehicleNodeTrackingDto firstCWHTracking = orderedNodes.stream()
            .filter(x -> x.getNodeType().equals(NodeType.CLIENT_WAREHOUSE)).findFirst().orElse(null);
        if(firstCWHTracking == null){
          return false;
        }
        // check if home pitstop of pilot can be added in route
        List<NodeDto> routeSequence = getRouteSequenceForCurrentTracking(pilotManagementTripDtoMap.get
            (currTracking.getId()), routeSequenceMap, currTracking, firstCWHTracking);
        if (!checkIfHomePitstopCanBeInsertedInTracking(currTracking.getNode(),
            firstCWHTracking.getNode(), dryRunDestinationNode, businessType,
            routeSequence)) {
          return false;
        }
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * Chooses the stop list to permute: the trip's own route sequence if it is non-empty, else the
   * routeSequenceMap entry for the tracking id, else an empty list. The stored list itself is
   * returned rather than a copy, so changes made to it reach the trip or map that holds it.
   */
  private List<NodeDto> getRouteSequenceForCurrentTracking(PilotManagementTripDto pilotManagementTripDto,
      Map<Long, List<NodeDto>> routeSequenceMap, VehicleNodeTrackingDto currTracking,
      VehicleNodeTrackingDto nextTracking) {
    List<NodeDto> routeSequence = new ArrayList<>();
    if(pilotManagementTripDto != null && !CollectionUtils.isEmpty
        (pilotManagementTripDto.getRouteSequence())){
      routeSequence = pilotManagementTripDto.getRouteSequence();
    }else if(!CollectionUtils.isEmpty(routeSequenceMap.get(currTracking.getId()))){
      routeSequence = routeSequenceMap.get(currTracking.getId());
    }
    return routeSequence;
  }

  /**
   * Accepts the home pitstop when the best route through it is longer than the direct route by
   * less than the business type's allowed deviation, measured in getDistanceInMeters totals.
   * Example: direct 100000, via home 130000, allowed 40000 gives a detour of 30000, which is under
   * the limit, so true. A detour equal to the limit fails.
   */
  public boolean checkIfHomePitstopCanBeInsertedInTracking(NodeDto sourceNode, NodeDto
      destinationNode,
      NodeDto homeNode, ClientBusinessType businessType,
      List<NodeDto> routeSequence) {

    List<NodeDto> newRouteSequence = getBestPossibleRouteSequence(sourceNode, destinationNode, homeNode, routeSequence);
    Long newDistance = getRouteDistance(newRouteSequence, sourceNode, destinationNode);
    Long originalDistance = getRouteDistance(null, sourceNode, destinationNode);
    Long maxPossibleDeviation = primePropertyService
        .getMaximumPossibleRouteDeviationForClientType(businessType);

    if (newDistance - originalDistance < maxPossibleDeviation) {
      return true;
    } else {
      return false;
    }
  }


  /**
   * Finds the order of the route stops plus homeNode that gives the shortest source-to-destination
   * distance. With no stops, the answer is just homeNode on its own. Otherwise homeNode is
   * appended to the given list when absent, every ordering is generated, and homeNode is removed
   * again, leaving the caller's list as it was. Ties keep the first ordering found, since only a
   * strictly smaller distance replaces the best. The cost grows factorially: five stops give 120
   * orderings, each summed leg by leg.
   */
  @Override
  public List<NodeDto> getBestPossibleRouteSequence
      (NodeDto source,
          NodeDto destination,
          NodeDto homeNode,
          List<NodeDto> routeSequence) {
    List<NodeDto> newRouteSequence = new ArrayList<>();
    if (CollectionUtils.isEmpty(routeSequence)) {
      newRouteSequence.add(homeNode);
    } else {
      boolean isNodeInserted = false;
      if (homeNode != null && !routeSequence.contains(homeNode)) {
        routeSequence.add(homeNode);
        isNodeInserted = true;
      }
      List<List<NodeDto>> possibleRouteSequences = new ArrayList<>();
      findPossibleRouteSequences(routeSequence, 0, routeSequence.size() - 1,
          possibleRouteSequences);
      if (isNodeInserted) {
        routeSequence.remove(homeNode);
      }
      Long minDistance = Long.MAX_VALUE;
      List<NodeDto> bestRoute = new ArrayList<>();
      for (List<NodeDto> possibleRoute : possibleRouteSequences) {
        Long distance = getRouteDistance(possibleRoute, source, destination);
        if (distance < minDistance) {
          minDistance = distance;
          bestRoute = possibleRoute;
        }
      }
      if (!CollectionUtils.isEmpty(bestRoute)) {
        newRouteSequence = bestRoute;
      }
    }
    return newRouteSequence;
  }

  /**
   * Sums the hop distances from source through each node in order to destination; a null or empty
   * list measures the direct hop. Example: nodes X, Y give source→X plus X→Y plus Y→destination.
   */
  private Long getRouteDistance(List<NodeDto> nodes, NodeDto source, NodeDto destination) {
    if (CollectionUtils.isEmpty(nodes)) {
      return hopPolylineService
          .getHopPolyline(source, destination, true).getDistanceInMeters();
    } else {
      Long distance = hopPolylineService.getHopPolyline(source, nodes.get(0),
          true).getDistanceInMeters();
      for (int i = 1; i < nodes.size(); i++) {
        distance +=
            hopPolylineService.getHopPolyline(nodes.get(i - 1),
                nodes.get(i), true).getDistanceInMeters();
      }
      distance +=
          hopPolylineService.getHopPolyline(nodes.get(nodes.size() - 1),
              destination, true).getDistanceInMeters();
      return distance;
    }
  }

  /**
   * Generates every ordering of nodes between left and right by swapping each candidate into
   * position left, recursing on the rest, and swapping back; a snapshot copy is stored at each
   * leaf. Example: A, B, C yields six lists. Because every swap is undone, nodes ends in its
   * starting order.
   */
  private void findPossibleRouteSequences(List<NodeDto> nodes, int left, int right,
      List<List<NodeDto>> permutations) {
    if (left == right) {
      List<NodeDto> newPermutation = new ArrayList<>();
      newPermutation.addAll(nodes);
      permutations.add(newPermutation);
    } else {
      for (int i = left; i <= right; i++) {
        Collections.swap(nodes, left, i);
        findPossibleRouteSequences(nodes, left + 1, right, permutations);
        Collections.swap(nodes, left, i); //backtrack
      }
    }
  }

  /**
   * This function is used to find the number of spaces available for pilots in a vehicle with a
   * reserved trip.
   */
  private Map<Long, Integer> populateTrackingIdAvailableSeatsMap(
      List<CustomVehicleNodeTrackingDto> possibleTrackingDtos,
      Map<Long, List<BasicPilotInfoDTO>> trackingIdPilotsMap,
      Map<Long, PilotManagementTripDto> trackingIdMatchListMap,
      Map<String, Vehicle> vehicleMap, PilotAutoAllocationParamsDto inputParams) {
    Map<Long, Integer> trackingIdAvailableSeatMap = new HashMap<>();
    if (CollectionUtils.isEmpty(possibleTrackingDtos)) {
      log.info(inputParams.getLogMarker() + " No possibleTrackingDtos found ");
      return trackingIdAvailableSeatMap;
    }
    // Each tracking id maps to getExtraSpaceAvailableInVehicle's count for that tracking.
    // allocateDryRunOnPitstopVehicle and sendWaitingPilotsHome read this map by the same ids and
    // unbox the value, so every candidate tracking must be present.
    for (CustomVehicleNodeTrackingDto customVehicleNodeTrackingDto : possibleTrackingDtos) {
      VehicleNodeTrackingDto currentTracking = customVehicleNodeTrackingDto
          .getCurrentTrackingDto();
      trackingIdAvailableSeatMap.put(currentTracking.getId(),
          pilotAllocationService
              .getExtraSpaceAvailableInVehicle(
                  trackingIdMatchListMap, trackingIdPilotsMap, vehicleMap, currentTracking));
    }
    return trackingIdAvailableSeatMap;
  }

  /**
   * @param possibleTrackingDtos all trackings on which a dry run can be initiated
   */
  private List<PilotStateDTO> allocateDryRunOnPitstopVehicle(
      int pilotsRequired, List<CustomVehicleNodeTrackingDto> possibleTrackingDtos,
      Map<NodeDto, HomeAwayList> supplyPool,
      Map<Long, AutoAllocationDto> pilotToInMemoryStateMap,
      Map<Long, PilotManagementTripDto> trackingIdMatchListMap,
      Map<Long, Integer> trackingIdAvailableSeatMap,
      Map<Long, AutoAllocationFinalStatistics> autoAllocationFinalStatsMap,
      Map<Long, List<BasicPilotInfoDTO>> trackingIdPilotsMap,
      PilotAutoAllocationParamsDto inputParams) {
    // Walks the candidate trackings in their sorted order, filling free seats with home pilots of
    // each tracking's node until pilotsRequired are seated. The returned list holds every pilot
    // seated.
    int pilotsFound = 0;
    List<PilotStateDTO> pilotsFoundStatesList = new ArrayList<>();

    for (CustomVehicleNodeTrackingDto dto : possibleTrackingDtos) {
      VehicleNodeTrackingDto currentTracking = dto.getCurrentTrackingDto();
      VehicleNodeTrackingDto nextTracking = dto.getNextTrackingDto();

      AutoAllocationFinalStatistics finalStats = autoAllocationFinalStatsMap.get(
          currentTracking.getId());
      NodeDto sourceId = new NodeDto(currentTracking.getNodeId(), currentTracking.getNodeType());
      List<PilotStateDTO> homePilots = pilotAllocationService
          .getPilotsFromSupplyPoolAtNodeForNode(supplyPool, sourceId,
              sourceId);
      // An empty home list ends the whole walk, not just this tracking.
      if (CollectionUtils.isEmpty(homePilots)) {
        log.info(inputParams.getLogMarker() + " NO PILOTS AVAILABLE FOR DRY RUN");
        break;
      }
      int availableSeats = trackingIdAvailableSeatMap.get(currentTracking.getId());
      if (availableSeats < 1) {
        continue;
      }
      // Example: with 3 required and trackings offering 2 and then 4 free seats, the first gets 2
      // pilots and the second 1.
      int pilotsRequiredRemaining = pilotsRequired - pilotsFound;
      int numPilotsToFetch = Math.min(availableSeats, pilotsRequiredRemaining);
      List<PilotStateDTO> fetchedPilots = new ArrayList<>();
      boolean isNextTrackingPitstop =
          nextTracking != null && nextTracking.getNodeType().equals(NodeType.PITSTOP);
      // Only home pilots are offered, since the away list is null. The returned activity start
      // time is handed to the allocation below.
      Long activityStartTime = pilotAllocationService.getEligiblePilotsFromSuppliedPool(null,
          homePilots, new ArrayList<>(), fetchedPilots, numPilotsToFetch,
          currentTracking.getEtd(),
          pilotToInMemoryStateMap, currentTracking, nextTracking, false, inputParams, false);
      // A tracking that fails validation is skipped, and the pilots fetched for it are not
      // counted.
      if (!pilotAllocationService.validateAllocation(trackingIdMatchListMap, trackingIdPilotsMap,
          fetchedPilots, currentTracking, true)) {
        continue;
      }
      // Seats the fetched pilots as DRY_RUN on this tracking through allocateSelectedPilots,
      // handing it the supply pool, the state map and both trip maps.
      pilotAllocationService.allocateSelectedPilots(PilotRole.DRY_RUN, pilotToInMemoryStateMap,
          null, supplyPool, null, fetchedPilots, trackingIdMatchListMap,
          trackingIdPilotsMap, null, true, activityStartTime, null, inputParams, dto);

      pilotsFound += fetchedPilots.size();
      pilotsFoundStatesList.addAll(fetchedPilots);
      // Writes back the statistics entry read at the start of this iteration under the same
      // tracking id.
      autoAllocationFinalStatsMap.put(currentTracking.getId(), finalStats);

      // The walk stops once the running count of seated pilots reaches the requirement.
      if (pilotsFound == pilotsRequired) {
        log.info(inputParams.getLogMarker() + " dry run completed ");
        break;
      }
    }
    return pilotsFoundStatesList;
  }

  /**
   * This method is used to perform pilot management with shortage by employing dry run without
   * vehicle
   *
   * @param dryRunSourceNode       - node whose home pilots are sent
   * @param dryRunDestinationNode  - node the pilots are sent to
   * @param requiredPilots         - Number of pilots required.
   */
  private List<PilotDryRunRequestDto> allocateDryRunWithoutVehicle(
      NodeDto dryRunSourceNode, NodeDto dryRunDestinationNode,
      Map<NodeDto, HomeAwayList> supplyPool,
      int requiredPilots,
      Map<Long, AutoAllocationDto> pilotToInMemoryStateMap,
      Map<String, AutoAllocationFinalStatistics> autoAllocationPurePilotDryMap,
      Map<Long, User> userMap, Map<String, Vehicle> vehicleMap,
      PilotAutoAllocationParamsDto inputParams) {

    List<PilotStateDTO> homePilots = pilotAllocationService
        .getPilotsFromSupplyPoolAtNodeForNode(supplyPool, dryRunSourceNode, dryRunSourceNode);
    // allocatedTillTime values are saved before selection, because
    // findEligiblePilotsFromListForPilotDryRun overwrites them on the chosen pilots. The request
    // must start from when the pilot was free before the dry run.
    Map<Long, DateTime> tillTimesBeforeDryRun = new HashMap<>();
    if (homePilots != null) {
      for (PilotStateDTO homePilot : homePilots) {
        tillTimesBeforeDryRun.put(homePilot.getId(), homePilot.getAllocatedTillTime());
      }
    }
    List<PilotStateDTO> fetchedPilots = getEligiblePilotsFromSuppliedPoolForPilotDryRun(
        homePilots, inputParams, dryRunSourceNode, dryRunDestinationNode, supplyPool,
        requiredPilots,
        pilotToInMemoryStateMap,
        autoAllocationPurePilotDryMap, userMap, vehicleMap);

    List<PilotDryRunRequestDto> dryRunRequestDtos = new ArrayList<>();
    if (!CollectionUtils.isEmpty(fetchedPilots)) {
      for (PilotStateDTO pilotStates : fetchedPilots) {

        PilotDto pilotDto = new PilotDto();
        pilotDto.updateFromUser(userMap.get(pilotStates.getId()));

        // The dry run starts when the pilot was free before it, but no earlier than 30 minutes
        // after the reference time. Each pilot gets a request of its own.
        DateTime tillTimeBeforeDryRun = tillTimesBeforeDryRun.get(pilotStates.getId());
        // Example: with a reference time of 09:00, a pilot free at 09:10 starts at 09:30, and one
        // free at 10:00 starts at 10:00.
        DateTime timeForDryRunToStart =
            (inputParams.getReferenceTime().plus(1800000L)
                .isAfter(tillTimeBeforeDryRun))
                ? inputParams.getReferenceTime().plus(1800000L)
                : tillTimeBeforeDryRun;
        dryRunRequestDtos.add(new PilotDryRunRequestDto(
            com.dortavik.prime.tracking.common.util.Constants.SYSTEM_USER, dryRunSourceNode,
            dryRunDestinationNode,
            timeForDryRunToStart, null, Collections.singletonList(pilotDto)));
      }
    }
    return dryRunRequestDtos;
  }

  /**
   * Fills requiredPilots from home pilots at the source, taking on-duty pilots first and resting
   * pilots only for what remains. Example: with 3 required and 2 on-duty pilots taken, resting
   * pilots are asked for 1. By the time this returns, each chosen pilot's state has already been
   * synced toward the destination.
   */
  private List<PilotStateDTO> getEligiblePilotsFromSuppliedPoolForPilotDryRun(
      List<PilotStateDTO> homePilots,
      PilotAutoAllocationParamsDto inputParams, NodeDto dryRunSourceNode,
      NodeDto dryRunDestinationNode,
      Map<NodeDto, HomeAwayList> supplyPool, int requiredPilots,
      Map<Long, AutoAllocationDto> pilotToInMemoryStateMap,
      Map<String, AutoAllocationFinalStatistics> autoAllocationPurePilotDryMap,
      Map<Long, User> userMap, Map<String, Vehicle> vehicleMap) {

    List<PilotStateDTO> pilotsFound = new ArrayList<>();
    if (pilotsFound.size() != requiredPilots) {
      List<PilotStateDTO> homeOnDutyPilots = new ArrayList<>();
      List<PilotStateDTO> homeOffDutyPilots = new ArrayList<>();
      simulatorPilotService.splitHomePilotsIntoOnAndOffDuty(homeOffDutyPilots, homeOnDutyPilots,
          homePilots);
      if (!CollectionUtils.isEmpty(homeOnDutyPilots)) {
        findEligiblePilotsFromListForPilotDryRun(
            homeOnDutyPilots,
            requiredPilots - pilotsFound.size(), pilotsFound, pilotToInMemoryStateMap,
            dryRunSourceNode, dryRunDestinationNode,
            supplyPool,
            PilotTypeInSupplyPool.HOME_ON_DUTY_PILOTS, inputParams, autoAllocationPurePilotDryMap,
            userMap, vehicleMap
        );
      }
      if (pilotsFound.size() != requiredPilots && !CollectionUtils.isEmpty(homeOffDutyPilots)) {
        findEligiblePilotsFromListForPilotDryRun(
            homeOffDutyPilots,
            requiredPilots - pilotsFound.size(),
            pilotsFound, pilotToInMemoryStateMap, dryRunSourceNode, dryRunDestinationNode,
            supplyPool,
            PilotTypeInSupplyPool.HOME_REST_PILOTS, inputParams, autoAllocationPurePilotDryMap,
            userMap, vehicleMap
        );
      }
    }
    return pilotsFound;
  }


  /**
   * Takes up to pilotsRequired pilots from the list, ordered by allocatedTillTime, appending each
   * to pilotsFound and syncing it toward the destination in the state map and supply pool as it is
   * taken. The scan stops at the first pilot free only after the reference time plus the
   * allocation window plus 30 minutes, or once this call has taken pilotsRequired pilots.
   */
  private void findEligiblePilotsFromListForPilotDryRun(List<PilotStateDTO> pilots,
      int pilotsRequired, List<PilotStateDTO> pilotsFound,
      Map<Long, AutoAllocationDto> pilotToInMemoryStateMap, NodeDto dryRunSourceDto,
      NodeDto dryRunDestinationDto, Map<NodeDto, HomeAwayList> supplyPool,
      PilotTypeInSupplyPool pilotTypeInSupplyPool,
      PilotAutoAllocationParamsDto inputParams,
      Map<String, AutoAllocationFinalStatistics> autoAllocationPurePilotDryMap,
      Map<Long, User> userMap, Map<String, Vehicle> vehicleMap) {

    if (CollectionUtils.isEmpty(pilots)) {
      return;
    }

    PilotStateDTO.sortPilotStateDTOByAllocatedTillTime(pilots);
    List<PilotStateDTO> listOfPilotStates = new ArrayList<>();
    // Iterating a copy keeps the loop independent of any change made to the given list while
    // pilots are synced.
    listOfPilotStates.addAll(pilots);
    int countOfPilotsFoundInThisCycle = 0;
    for (PilotStateDTO pilotStates : listOfPilotStates) {

      if (pilotStates.getAllocatedTillTime().isAfter(
          inputParams.getReferenceTime().plus(inputParams.getAutoAllocationWindow()
              + 1800000L))) {
        break;
      }
      pilotsFound.add(pilotStates);

      // countOfPilotsFoundInThisCycle counts only this call's picks, since pilotsFound may already
      // hold pilots from the on-duty pass.
      countOfPilotsFoundInThisCycle++;

      // This block only logs pool sizes; any exception in it is logged, and the pilot is still
      // taken.
      try {
        HomeAwayList homeAwayPilotStatesMap = supplyPool.get(dryRunSourceDto);
        Map<NodeDto, List<PilotStateDTO>> homePilotsMap = homeAwayPilotStatesMap.getHomePilots();
        Map<NodeDto, List<PilotStateDTO>> awayPilotsMap = homeAwayPilotStatesMap.getAwayPilots();
        Map<NodeDto, Integer> hubIdPilotSizeMap = new HashMap<>();
        if (!CollectionUtils.isEmpty(homePilotsMap) && !CollectionUtils
            .isEmpty(homePilotsMap.get(dryRunSourceDto))) {
          hubIdPilotSizeMap.put(dryRunSourceDto, homePilotsMap.get(dryRunSourceDto).size());
        }
        if (!CollectionUtils.isEmpty(awayPilotsMap)) {
          for (Map.Entry<NodeDto, List<PilotStateDTO>> entry : awayPilotsMap.entrySet()) {
            hubIdPilotSizeMap.put(entry.getKey(), entry.getValue().size());
          }
        }
        printPilotCountAtThisInstance(supplyPool, null, dryRunSourceDto, dryRunDestinationDto,
            pilotTypeInSupplyPool);

      } catch (Exception e) {
        log.error("Exception occurred while fetching pilots for dry run", e);
      }
      // The start is the later of now and the pilot's free time. The new free time is the start
      // plus the travel time (14400000 ms when no polyline exists) plus one more hour. Example:
      // free at 10:00, now 09:00, travel 3 h gives a new free time of 14:00.
      Long timeForDryRunToStart =
          DateTime.now().isAfter(pilotStates.getAllocatedTillTime()) ? DateTime.now().getMillis()
              : pilotStates.getAllocatedTillTime().getMillis();
      Long tatConsidered = 14400000L;

      Long tatCalculated = getTatForPilotDryRun(dryRunSourceDto, dryRunDestinationDto, null);
      if (tatCalculated != null) {
        tatConsidered = tatCalculated;
      }
      Long newAllocatedTillTime = timeForDryRunToStart + tatConsidered + 1000 * 60 * 60;
      // The state map gets the new time and destination first, then the DTO gets the same time,
      // and then syncEntireSupplyPool receives the updated DTO with both nodes.
      pilotAllocationService.syncPilotToInMemoryStateMap(pilotStates,
          pilotToInMemoryStateMap,
          dryRunDestinationDto,
          newAllocatedTillTime, true);
      pilotStates.setAllocatedTillTime(new DateTime(newAllocatedTillTime));

      pilotAllocationService.syncEntireSupplyPool(pilotStates, dryRunSourceDto, dryRunDestinationDto,
          supplyPool);

      if (countOfPilotsFoundInThisCycle == pilotsRequired) {
        break;
      }
    }
  }

  /**
   * Logs, for one source node, how many home pilots it holds and how many away pilots it holds per
   * destination node, as a node-to-count map. The supply pool must hold an entry for
   * sourceNodeDto, or the lookup throws.
   */
  private void printPilotCountAtThisInstance(Map<NodeDto, HomeAwayList> supplyPool,
      Long currentTrackingId,
      NodeDto sourceNodeDto, NodeDto destinationNodeDto,
      PilotTypeInSupplyPool pilotTypeInSupplyPool) {
    HomeAwayList homeAwayPilotStatesMap = supplyPool.get(sourceNodeDto);
    Map<NodeDto, List<PilotStateDTO>> homePilotsMap = homeAwayPilotStatesMap.getHomePilots();
    Map<NodeDto, List<PilotStateDTO>> awayPilotsMap = homeAwayPilotStatesMap.getAwayPilots();
    Map<NodeDto, Integer> hubIdPilotSizeMap = new HashMap<>();
    if (!CollectionUtils.isEmpty(homePilotsMap) && !CollectionUtils
        .isEmpty(homePilotsMap.get(sourceNodeDto))) {
      hubIdPilotSizeMap.put(sourceNodeDto, homePilotsMap.get(sourceNodeDto).size());
    }
    if (!CollectionUtils.isEmpty(awayPilotsMap)) {
      for (Map.Entry<NodeDto, List<PilotStateDTO>> entry : awayPilotsMap.entrySet()) {
        hubIdPilotSizeMap.put(entry.getKey(), entry.getValue().size());
      }
    }
    log.info(
        "trackingId: {}, sourceId: {}, destinationId: {}, pilotTypePicked: {},  PILOTS AT HUB: {}",
        currentTrackingId,
        sourceNodeDto.getNodeId(), (destinationNodeDto == null) ? null : destinationNodeDto
            .getNodeId(), pilotTypeInSupplyPool.toString(), hubIdPilotSizeMap.toString());
  }

  /**
   * Counts one without-vehicle dry run for the "sourceId-destinationId" pair, creating a zeroed
   * statistics entry on first use and storing it back in the map.
   */
  private void logPureDryRunInFinalLog(
      Map<String, AutoAllocationFinalStatistics> autoAllocationPurePilotDryMap,
      NodeDto dryRunSourceDto, NodeDto dryRunDestinationDto) {
    String key =
        dryRunSourceDto.getNodeId().toString() + "-" + dryRunDestinationDto.getNodeId().toString();
    AutoAllocationFinalStatistics pureDryRunFinalStats = autoAllocationPurePilotDryMap.get(key);
    if (pureDryRunFinalStats == null) {
      pureDryRunFinalStats =
          new AutoAllocationFinalStatistics(null, null, 0, 0, 0, 0, 0, 0,
              dryRunSourceDto, dryRunDestinationDto, key);
    }
    pureDryRunFinalStats.setDryRunPilotsForHome(pureDryRunFinalStats.getDryRunPilotsForHome() + 1);
    autoAllocationPurePilotDryMap.put(key, pureDryRunFinalStats);
  }


  /**
   * Appends a request under the key "sourceId->destinationId", starting a new list when none or an
   * empty one is stored. Example: nodes 12 and 40 give "12->40". This key uses "->", while buffer
   * and statistics keys use "-", so lookups must use the matching form.
   */
  private void updateDryRunRequestMap(
      Map<String, List<PilotDryRunRequestDto>> sourceDestinationToDryRunRequestDtoMap,
      Long dryRunSourceNodeId,
      Long dryRunDestinationNodeId, PilotDryRunRequestDto dryRunRequestDto) {
    String key = dryRunSourceNodeId.toString() + "->" + dryRunDestinationNodeId.toString();
    List<PilotDryRunRequestDto> requestDtos = sourceDestinationToDryRunRequestDtoMap.get(key);
    if (CollectionUtils.isEmpty(requestDtos)) {
      requestDtos = new ArrayList<>();
    }
    requestDtos.add(dryRunRequestDto);
    sourceDestinationToDryRunRequestDtoMap.put(key, requestDtos);
  }

  /**
   * This method is used to decide for a particular source to destination hub pair, how many dry
   * runs should be scheduled.
   */
  @Override
  public void maintainPilotToTrackingRatioAtPitstop(
      List<CustomVehicleNodeTrackingDto> trackingsOutsideAAwindow,
      List<CustomVehicleNodeTrackingDto> totalTrackings,
      Map<String, List<DoubleDriverPair>> doubleDriverPairMap,
      Map<String, Vehicle> vehicleMap,
      Map<Long, List<BasicPilotInfoDTO>> trackingIdPilotsMap,
      Map<Long, PilotManagementTripDto> trackingIdMatchListMap,
      Map<String, OdPairPilotBuffer> pilotBufferMap,
      Map<NodeDto, HomeAwayList> supplyPool, String autoAllocationMarker,
      Map<NodeDto, Map<NodeDto, List<CustomVehicleNodeTrackingDto>>> demandPool,
      Map<Long, AutoAllocationDto> pilotToInMemoryStateMap,
      List<CustomVehicleNodeTrackingDto> demandPoolInputTrackings,
      PilotAutoAllocationParamsDto inputParams,
      Map<Long, AutoAllocationFinalStatistics> autoAllocationFinalStatsMap,
      Map<String, AutoAllocationFinalStatistics> autoAllocationPurePilotDryMap,
      Boolean createDryRunWithoutVehicle,
      Map<NodeDto, Map<NodeDto, List<CustomVehicleNodeTrackingDto>>> allocatedPool,
      List<NodeDto> dryRunWOVNodes, Map<Long, User> userMap, Map<String, Client> clientMap,
      Map<String, List<PilotDryRunRequestDto>> sourceDestinationToDryRunRequestDtoMap,
      List<NodeDto> hubsForShortageDryRun) {

    // Three tallies are built: pilots needed per source-destination pitstop pair, trackings per
    // pair, and trackings per source node whatever their destination. The last gives the share of
    // home pilots each pair may count on.
    Map<NodeDto, Map<NodeDto, Long>> sourceDestinationRequirementMap = new HashMap<>();
    Map<NodeDto, Map<NodeDto, Long>> sourceDestinationTrackingsMap = new HashMap<>();
    Map<NodeDto, Long> totalTrackingsFromSourceMap = new HashMap<>();
    List<CustomVehicleNodeTrackingDto> relevantTrackings = new ArrayList<>();
    // unallocated trackings leaving before the end of the allocation window (plus half an hour)
    relevantTrackings.addAll(totalTrackings.stream().filter(
        x -> x.getCurrentTrackingDto().getEtd().isBefore(
                inputParams.getReferenceTime().plus(inputParams.getAutoAllocationWindow())
                    .plus(1800000L))
            && trackingIdMatchListMap.get(x.getCurrentTrackingDto().getId()) == null)
        .collect(Collectors.toList()));
    // Trackings outside the window are all added, without the ETD or trip filter above.
    relevantTrackings.addAll(trackingsOutsideAAwindow);
    relevantTrackings.forEach(x -> {

          // Only trackings that start at a pitstop and have a next stop count toward the tallies.
          if (x.getCurrentTrackingDto().getNodeType().equals(NodeType.PITSTOP)
              && x.getNextTrackingDto() != null) {
            Boolean doubleDriverRequired = doubleDriverService
                .isDoubleDriverRequired(doubleDriverPairMap,
                    x.getCurrentTrackingDto().getNode(), x.getNextTrackingDto()
                        .getNode(), x, vehicleMap, null, SimulatorMode.LIVE_ALLOCATION.name());
            RequiredPilotsDetail requiredPilotsDetail =
                pilotAllocationService.getRequiredPilotSpecifications(trackingIdPilotsMap, x,
                    doubleDriverRequired,
                    trackingIdMatchListMap);
            // Returning from the lambda skips only this tracking.
            if (requiredPilotsDetail == null) {
              return;
            }
            Long trackingsCount =
                totalTrackingsFromSourceMap.get(x.getCurrentTrackingDto().getNode());
            if (trackingsCount == null) {
              trackingsCount = 0L;
            }
            trackingsCount++;
            totalTrackingsFromSourceMap
                .put(x.getCurrentTrackingDto().getNode(), trackingsCount);
            // Only moves to a different pitstop count toward a pair; trips ending at a warehouse
            // or staying at the same pitstop add only to the source total.
            if (x.getNextTrackingDto().getNodeType().equals(NodeType.PITSTOP) &&
                !x.getNextTrackingDto().getNode().equals(x.getCurrentTrackingDto().getNode())) {
              incrementValueInMapForSourceDestination(sourceDestinationRequirementMap,
                  x.getCurrentTrackingDto().getNode(), x.getNextTrackingDto().getNode(),
                  requiredPilotsDetail.getNumPilotsRequired());
              incrementValueInMapForSourceDestination(sourceDestinationTrackingsMap,
                  x.getCurrentTrackingDto().getNode(), x.getNextTrackingDto().getNode(), 1);
            }
          }
        }
    );
    log.info(inputParams.getLogMarker() + " sourceDestinationRequirementMap : " +
        sourceDestinationRequirementMap.toString());
    log.info(inputParams.getLogMarker() + " sourceDestinationTrackingsMap : " +
        sourceDestinationTrackingsMap.toString());

    // Only sources listed in hubsForShortageDryRun are balanced.
    for (NodeDto source : sourceDestinationRequirementMap.keySet()) {
      if(!hubsForShortageDryRun.contains(source)){
        continue;
      }
      Map<NodeDto, Long> destinationMap = sourceDestinationRequirementMap.get(source);
      Long totalTrackingCount = totalTrackingsFromSourceMap.get(source);

      for (NodeDto destination : destinationMap.keySet()) {
        // The buffer is looked up by "sourceId-destinationId"; a pair without an entry has a
        // buffer of 0.
        String sourceDestinationPair =
            source.getNodeId().toString() + "-" + destination.getNodeId().toString();
        Integer buffer = 0;
        if (pilotBufferMap.get(sourceDestinationPair) != null) {
          buffer = pilotBufferMap.get(sourceDestinationPair).getBufferPilots();
        }
        log.info(inputParams.getLogMarker() + " Number of buffer pilots marked for OD Pair {} is {}",
            sourceDestinationPair, buffer);
        // Shortfall is the buffer minus the spare pilots at the source for this pair. Example:
        // buffer 3 with 1 spare gives 2; buffer 3 with spare -2, meaning 2 pilots lacking, gives
        // 5.
        Long dryRunPilotsRequired = buffer -
            excessPilotsFromNodeToNode(destinationMap, source, destination,
                sourceDestinationTrackingsMap, inputParams, supplyPool, totalTrackingCount);
        log.info(inputParams.getLogMarker() + " Number of dry run pilots required between {} and "
                + "{} is {}", source, destination, dryRunPilotsRequired);
        if (dryRunPilotsRequired > 0) {
          // Pilots come from the destination end, limited by how many it has spare toward the
          // source. If the destination has no requirement back to the source, the call returns
          // Long.MAX_VALUE and the shortfall alone decides. Example: shortfall 2 with 1 spare at
          // the other end creates 1 dry run.
          Long excessPilotsAtOtherEnd =
              excessPilotsFromNodeToNode(sourceDestinationRequirementMap.get(destination),
                  destination, source, sourceDestinationTrackingsMap, inputParams, supplyPool,
                  totalTrackingsFromSourceMap.get(destination));
          Long dryRunsToCreate = Math.min(dryRunPilotsRequired, excessPilotsAtOtherEnd);
          log.info(inputParams.getLogMarker() + " Number of dry runs pilots to be created between "
              + "{} and {} is {}", destination, source, dryRunsToCreate);
          if (dryRunsToCreate > 0) {
            // destination and source are passed in swapped order, so pilots move from the other
            // end back to the short source.
            initiateDryRunsIfPossible(sourceDestinationToDryRunRequestDtoMap, demandPool,
                supplyPool, trackingIdMatchListMap, pilotToInMemoryStateMap,
                demandPoolInputTrackings, trackingIdPilotsMap, vehicleMap,
                autoAllocationFinalStatsMap, autoAllocationPurePilotDryMap,
                createDryRunWithoutVehicle, allocatedPool, userMap, clientMap, destination,
                source, dryRunsToCreate, inputParams);
          }
        }
      }
    }
  }

  /**
   * Estimates spare pilots at source for trips to destination. It adds away pilots already headed
   * there and a share of home pilots proportional to this pair's trackings among all trackings
   * from source, then subtracts the pilots those trackings need. Only pilots free before the
   * reference time plus 43200000 ms (12 hours) plus 30 minutes count. Example: 2 away, 6 home, 2
   * of 4 trackings and 3 needed give 2 + floorDiv(12, 4) - 3 = 2. A negative result means a
   * shortage.
   */
  private Long excessPilotsFromNodeToNode(
      Map<NodeDto, Long> destinationMap, NodeDto source, NodeDto destination,
      Map<NodeDto, Map<NodeDto, Long>> sourceDestinationTrackingsMap,
      PilotAutoAllocationParamsDto inputParams,
      Map<NodeDto, HomeAwayList> supplyPool,
      Long totalTrackingCount) {
    // With no requirement for this pair there is nothing to measure; Long.MAX_VALUE makes the
    // caller's Math.min ignore this end.
    if(CollectionUtils.isEmpty(destinationMap) || destinationMap.get(destination)==null){
      return Long.MAX_VALUE;
    }

      Long pilotsRequired = destinationMap.get(destination);
      // Both tallies are filled in the same step for each counted pair, so whenever the
      // requirement map has this destination, the tracking map has it too.
      Long trackings = sourceDestinationTrackingsMap.get(source).get(destination);
      String sourceDestinationPair =
          source.getNodeId().toString() + "-" + destination.getNodeId().toString();
      int awayPilots = 0;
      int homePilots = 0;
      if (supplyPool.get(source) != null) {
        if (!CollectionUtils.isEmpty(supplyPool.get(source).getAwayPilots())
            && !CollectionUtils.isEmpty(supplyPool.get(source).getAwayPilots().get(destination))
            ) {
          List<PilotStateDTO> awayPilotsDto = supplyPool.get(source).getAwayPilots()
              .get(destination);
          awayPilots = awayPilotsDto
              .stream().filter(
                  x -> x.getAllocatedTillTime().isBefore(inputParams.getReferenceTime().plus(
                      43200000L).plus(1800000L)))
              .collect(Collectors.toList()).size();
          log.info(inputParams.getLogMarker() + " Number of away pilot available for OD Pair {} is"
              + " {}", sourceDestinationPair, awayPilots);
        }
        if (!CollectionUtils.isEmpty(supplyPool.get(source).getHomePilots())
            && !CollectionUtils.isEmpty(supplyPool.get(source).getHomePilots().get(source))) {
          List<PilotStateDTO> homePilotsDto = supplyPool.get(source).getHomePilots().get(source);
          homePilots = homePilotsDto.stream().filter(x -> x.getAllocatedTillTime().isBefore
              (inputParams.getReferenceTime().plus(43200000L).plus(1800000L)))
              .collect(Collectors.toList()).size();
          log.info(inputParams.getLogMarker() + " Number of home pilots available for OD Pair {} is"
              + " {}", sourceDestinationPair, homePilots);
        }
      }
      log.info(inputParams.getLogMarker() + " Number of total trackings from source {} is {}",
          source, totalTrackingCount);
      log.info(inputParams.getLogMarker() + " Number of trackingss between {} and {} is {}",
          source, destination, trackings);
      // Without a source total, all home pilots count toward this pair.
      if (totalTrackingCount == null) {
        return homePilots + awayPilots - pilotsRequired;
      }
    // floorDiv rounds the home share down: 7 home pilots and 1 of 3 trackings give 2, not 2.33.
    return awayPilots + Math.floorDiv(trackings * homePilots, totalTrackingCount) - pilotsRequired;
  }

  /**
   * Adds incrementValue to the count at the source and destination, creating the inner map and a
   * zero count on first use.
   */
  private void incrementValueInMapForSourceDestination(
      Map<NodeDto, Map<NodeDto, Long>> map, NodeDto source, NodeDto destination,
      Integer incrementValue) {
    Map<NodeDto, Long> innerMap = map.get(source);
    if (innerMap == null) {
      innerMap = new HashMap<>();
    }
    Long countValue = innerMap.get(destination);
    if (countValue == null) {
      countValue = 0L;
    }
    countValue = countValue + incrementValue;
    innerMap.put(destination, countValue);
    map.put(source, innerMap);
  }


  @Override
  public void sendWaitingPilotsHome(
      Map<NodeDto, HomeAwayList> supplyPool,
      Map<NodeDto, Map<NodeDto, List<CustomVehicleNodeTrackingDto>>> demandPool,
      Map<Long, AutoAllocationDto> pilotToInMemoryStateMap,
      Map<Long, PilotManagementTripDto> pilotManagementTripDtoMap,
      Map<String, List<PilotDryRunRequestDto>> sourceDestinationToDryRunRequestDtoMap,
      Map<Long, List<BasicPilotInfoDTO>> trackingIdPilotsMap,
      Map<String, Vehicle> vehicleMap,
      Map<Long, AutoAllocationFinalStatistics> autoAllocationFinalStatsMap,
      Map<String, AutoAllocationFinalStatistics> autoAllocationPurePilotDryMap,
      List<NodeDto> hubsToRunAutoAllocation,
      Boolean createDryRunWithoutVehicle,
      Map<NodeDto, Map<NodeDto, List<CustomVehicleNodeTrackingDto>>> allocatedPool,
      Map<Long, User> userMap, Map<Long, Hub> hubMap, Map<String, Client> clientMap,
      Map<Long, List<NodeDto>> routeSequenceMap, List<NodeDto> hubsForMPSDryRun,
      List<NodeDto> hubsForExcessDryRun,
      Map<Long, Map<Long, CustomVehicleNodeTrackingDto>> pilotToTrackingMap,
      Map<String, List<DoubleDriverPair>> doubleDriverPairMap,
      PilotAutoAllocationParamsDto inputParams) {
    int pilotsGoingInVehicle = 0;
    int pilotsDoingPureDryRun = 0;

    PilotSendHomeReasonCount reasonCount = new PilotSendHomeReasonCount(0, 0, 0);

    List<AllocationDtoWithPilotId> pilotList = new ArrayList<>();
    List<Long> pilotIds = new ArrayList<>();
    for (Map.Entry<Long, AutoAllocationDto> entry : pilotToInMemoryStateMap.entrySet()) {
      Long pilotId = entry.getKey();
      AutoAllocationDto allocationDto = entry.getValue();
      Long allocatedTillTime = allocationDto.getAllocatedTillTime();
      pilotList.add(new AllocationDtoWithPilotId(pilotId, allocatedTillTime));
      pilotIds.add(pilotId);
    }
    // Ascending by allocatedTillTime; pilots with equal times keep their map iteration order,
    // since List.sort is stable.
    pilotList.sort(new Comparator<AllocationDtoWithPilotId>() {
      @Override
      public int compare(AllocationDtoWithPilotId t1, AllocationDtoWithPilotId t2) {
        if (t1.getAllocatedTillTime() < t2.getAllocatedTillTime()) {
          return -1;
        } else {
          if (t1.getAllocatedTillTime().equals(t2.getAllocatedTillTime())) {
            return 0;
          } else {
            return 1;
          }

        }
      }
    });

    for (AllocationDtoWithPilotId item : pilotList) {
      Long pilotId = item.getPilotId();
      if (pilotId == null) {
        continue;
      }
      try {
        AutoAllocationDto allocationDto = pilotToInMemoryStateMap.get(pilotId);
        Long allocatedTillTime = allocationDto.getAllocatedTillTime();
        NodeDto allocatedTillHubDto = allocationDto.getAllocatedTillNode();
        log.info(inputParams.getLogMarker() + " DRY RUN : attempt to send home {}", pilotId);

        NodeDto dryRunSourceDto = allocatedTillHubDto;
        // The destination is the parent hub, built as a PITSTOP node with its code from hubMap. A
        // parent hub missing from hubMap throws, and the catch below skips the pilot.
        NodeDto dryRunDestinationDto = new NodeDto(allocationDto.getParentHubId(),
            NodeType.PITSTOP, hubMap.get(allocationDto.getParentHubId()).getCode());

        PilotStateDTO myPilot = null;
        // The pilot's state is looked up only at nodes in dryRunWVNodes. Elsewhere myPilot stays
        // null, and the eligibility check rejects it.
        if (inputParams.getDryRunWVNodes().contains(dryRunSourceDto)) {
          myPilot = getPilotStateDTOFromSupplyPool(supplyPool, pilotId, dryRunSourceDto, dryRunDestinationDto);
        }
        List<PilotStateDTO> pilotsFound = new ArrayList<>();
        if (!isPilotEligibleForSendingHome(pilotId, allocationDto, allocatedTillTime,
            allocatedTillHubDto, reasonCount, myPilot, hubsToRunAutoAllocation, userMap,
            pilotToTrackingMap, demandPool, supplyPool, pilotManagementTripDtoMap,
            pilotToInMemoryStateMap, doubleDriverPairMap, trackingIdPilotsMap,
            vehicleMap, pilotsFound, hubsForExcessDryRun, inputParams, routeSequenceMap)) {
          log.info(inputParams.getLogMarker() + " DRY RUN : attempt to send home not eligible {}",
              pilotId);
          continue;
        }


        Boolean shouldDryRunGoWithoutVehicle = false;

        List<CustomVehicleNodeTrackingDto> possibleTrackingDtos = findTrackingOnWhichDryRunCanBeInitiated(
            dryRunSourceDto, dryRunDestinationDto, demandPool, allocatedPool,
            clientMap, pilotManagementTripDtoMap, PilotAllocationConstant.DRY_RUN_TYPE.EXCESS,
            routeSequenceMap, hubsForMPSDryRun, inputParams, trackingIdPilotsMap,
            pilotToInMemoryStateMap);
        boolean dryRunInitiatedFromVehicle = false;

        if (!CollectionUtils.isEmpty(possibleTrackingDtos) && !dryRunInitiatedFromVehicle) {
          Map<Long, Integer> trackingIdAvailableSeatMap = populateTrackingIdAvailableSeatsMap(
              possibleTrackingDtos, trackingIdPilotsMap, pilotManagementTripDtoMap, vehicleMap,
              inputParams);
          for (CustomVehicleNodeTrackingDto customTrackingDto : possibleTrackingDtos) {
            VehicleNodeTrackingDto currentTracking = customTrackingDto.getCurrentTrackingDto();
            VehicleNodeTrackingDto nextTracking = customTrackingDto.getNextTrackingDto();

            int availableSeats = trackingIdAvailableSeatMap.get(currentTracking.getId());

            // Skips a tracking that leaves before the pilot is free, leaves after the reference
            // time plus the window plus 30 minutes, or has no free seat. Example: a pilot free at
            // 11:00 cannot take a tracking with ETD 10:30.
            if (currentTracking.getEtd().getMillis() < allocatedTillTime ||
                currentTracking.getEtd().isAfter(inputParams.getReferenceTime().plus
                    (inputParams.getAutoAllocationWindow()).plus(1800000L))
                || availableSeats < 1) {
              continue;
            }
            if (pilotAllocationService
                .validateAllocation(pilotManagementTripDtoMap, trackingIdPilotsMap,
                    Arrays.asList(myPilot), currentTracking, true)) {
              List<NodeDto> updatedRouteSequence = null;
              NodeDto nextNode = pilotAllocationService
                  .getDestinationNodeForTracking(pilotManagementTripDtoMap, trackingIdPilotsMap,
                      pilotToInMemoryStateMap, routeSequenceMap, customTrackingDto);
              // When the tracking does not go to the parent hub next, the pilot's parent node is
              // fitted into the stop order between the current node and the first client-warehouse
              // stop of the current journey, matched by journey id and type. A tracking with no
              // such stop is skipped.
              if (!nextNode.equals(dryRunDestinationDto)) {
                List<VehicleNodeTrackingDto> orderedNodes = customTrackingDto.getOrderedNodes();

                List<VehicleNodeTrackingDto> currentTripTrackings = orderedNodes.stream()
                    .filter(x -> x.getJourneyId().equals(currentTracking.getJourneyId()) &&
                        x.getJourneyType().equals(currentTracking.getJourneyType()))
                    .collect(Collectors.toList());
                VehicleNodeTrackingDto firstTracking = currentTripTrackings.stream()
                    .filter(x -> x.getNodeType().equals(NodeType.CLIENT_WAREHOUSE)).findFirst()
                    .orElse(null);
                if (firstTracking == null) {
                  continue;
                }

                List<NodeDto> routeSequence = getRouteSequenceForCurrentTracking(pilotManagementTripDtoMap.get
                    (currentTracking.getId()), routeSequenceMap, currentTracking, firstTracking);

                updatedRouteSequence = getBestPossibleRouteSequence(
                    currentTracking.getNode(),
                    firstTracking.getNode(), myPilot.getParentNode(), routeSequence);

                log.info("{}, [EXCESS_DRY_RUN] Pilot Id: {}, Tracking id: {}, Start Node : {}, End Node:"
                        + " {}, Dry Run Type: MPS_DRY_RUN", inputParams.getLogMarker(), myPilot.getId(),
                    currentTracking.getId(), dryRunSourceDto.getNodeId(),
                    dryRunDestinationDto.getNodeId());
              } else {
                log.info("{}, [EXCESS_DRY_RUN] Pilot Id: {}, Tracking id: {}, Start Node : {}, End Node:"
                        + " {}, Dry Run Type: NORMAL", inputParams.getLogMarker(), myPilot.getId(),
                    currentTracking.getId(), dryRunSourceDto.getNodeId(),
                    dryRunDestinationDto.getNodeId());
              }
              syncTripDtoAndUpdatedTripDto(pilotManagementTripDtoMap, pilotToTrackingMap,
                  pilotId, dryRunSourceDto, pilotsFound, userMap);
              pilotAllocationService.allocateSelectedPilots(PilotRole.DRY_RUN,
                  pilotToInMemoryStateMap,
                  null, supplyPool, null,
                  new ArrayList<>(Collections.singletonList(myPilot)), pilotManagementTripDtoMap,
                  trackingIdPilotsMap, null,
                  true, null, updatedRouteSequence, inputParams, customTrackingDto);

              log.info(inputParams.getLogMarker() + " DRY RUN : attempt to send home success {}",
                  pilotId);
              // Once seated on one tracking, the search stops, and the without-vehicle path below
              // is not taken.
              dryRunInitiatedFromVehicle = true;
              pilotsGoingInVehicle++;
              break;
            } else {
              log.info(inputParams.getLogMarker()
                  + " DRY RUN : Blunder failed to update Map {}", pilotId);
            }
          }
        } else {
          log.info(inputParams.getLogMarker()
              + " DRY RUN : attempt to send home empty trackings {}", pilotId);

        }

        // The without-vehicle fallback runs only when no vehicle seat was taken, the flag allows
        // it, and the source is in dryRunWOVNodes.
        if (!dryRunInitiatedFromVehicle && createDryRunWithoutVehicle
            && inputParams.getDryRunWOVNodes().contains(dryRunSourceDto)) {
          PilotDto pilotDto = new PilotDto();
          pilotDto.updateFromUser(userMap.get(pilotId));
          // The start is the later of the reference time and the pilot's free time; the end adds
          // the hop travel time or the 14400000 ms default.
          Long dryRunStartTime =
              Math.max(inputParams.getReferenceTime().getMillis(), allocatedTillTime);
          Long tatConsidered = 14400000L;
          if (dryRunSourceDto != null && dryRunDestinationDto != null) {
            Long tatCalculated = getTatForPilotDryRun(dryRunSourceDto, dryRunDestinationDto, null);
            if (tatCalculated != null) {
              tatConsidered = tatCalculated;
            }
          }
          Long dryRunEndTime = dryRunStartTime + tatConsidered;
          // In simulation the pilot also gets the rest hours stored in dutyToRestMap at key 0,
          // converted to milliseconds; otherwise timeToadd is Long.MAX_VALUE. The comparison below
          // clamps the sum at Long.MAX_VALUE instead of letting it overflow, so outside simulation
          // the pilot's new free time is Long.MAX_VALUE.
          Long timeToadd = Long.MAX_VALUE;
          if (inputParams.getSimulation()) {
            timeToadd = DutyConstant.dutyToRestMap.get(0).longValue()
                * 60L * 60L * 1000L;
          }
          Long newAllocatedTillTIme = (Long.MAX_VALUE - dryRunEndTime < timeToadd)
              ? Long.MAX_VALUE : dryRunEndTime + timeToadd;
          PilotDryRunRequestDto dryRunRequestDto = new PilotDryRunRequestDto(1L,
              dryRunSourceDto, dryRunDestinationDto, new DateTime(dryRunStartTime),
              null, Arrays.asList(pilotDto));
          if (dryRunRequestDto != null) {
            // This follows the same order as the vehicle path: release or hand over the old trip,
            // record the request, then give the DTO, supply pool and state map the new free time
            // at the destination.
            syncTripDtoAndUpdatedTripDto(pilotManagementTripDtoMap, pilotToTrackingMap,
                pilotId, dryRunSourceDto, pilotsFound, userMap);
            updateDryRunRequestMap(sourceDestinationToDryRunRequestDtoMap,
                dryRunSourceDto.getNodeId(),
                dryRunDestinationDto.getNodeId(), dryRunRequestDto);
            myPilot.setAllocatedTillTime(new DateTime(newAllocatedTillTIme));
            pilotAllocationService.syncEntireSupplyPool(myPilot, dryRunSourceDto,
                dryRunDestinationDto, supplyPool);
            pilotAllocationService.syncPilotToInMemoryStateMap(myPilot, pilotToInMemoryStateMap,
                dryRunDestinationDto, newAllocatedTillTIme, true);
            logPureDryRunInFinalLog(autoAllocationPurePilotDryMap, dryRunSourceDto,
                dryRunDestinationDto);
            pilotsDoingPureDryRun++;
          }
        }
      } catch (Exception e) {
        log.error(inputParams.getLogMarker() +
            " error in sending pilot as dry run for pilot {}", pilotId, e);
      }
    }
  }


  /**
   * Keeps pilotToTrackingMap (pilot id, then start node id, to tracking) in step with a trip
   * change. A removed pilot loses its entry at the tracking's start node only if that entry is
   * this same tracking, and its inner map is dropped once empty. Each added pilot gets this
   * tracking under the start node, replacing any entry there. Removed pilots must already have an
   * inner map, since it is read without a null check.
   */
  private void updatePilotToTrackingMap(Map<Long,
      Map<Long, CustomVehicleNodeTrackingDto>> pilotToTrackingMap,
      List<Long> pilotsToBeRemoved, List<Long> pilotsToBeAdded,
      CustomVehicleNodeTrackingDto trackingDto) {
    NodeDto startNode = trackingDto.getCurrentTrackingDto().getNode();
    for (Long pilot : pilotsToBeRemoved) {
      CustomVehicleNodeTrackingDto vehicleNodeTrackingDto = pilotToTrackingMap.get(pilot).get(
          startNode.getNodeId());
      if (!vehicleNodeTrackingDto.getCurrentTrackingDto().getId()
          .equals(trackingDto.getCurrentTrackingDto().getId())) {
        continue;
      } else {
        pilotToTrackingMap.get(pilot).remove(startNode.getNodeId());
        if (CollectionUtils.isEmpty(pilotToTrackingMap.get(pilot))) {
          pilotToTrackingMap.remove(pilot);
        }
      }

    }
    for (Long pilot : pilotsToBeAdded) {
      Map<Long, CustomVehicleNodeTrackingDto> hubToTrackingMap = pilotToTrackingMap.get(pilot);
      if (hubToTrackingMap == null) {
        hubToTrackingMap = new HashMap<>();
      }
      hubToTrackingMap.put(startNode.getNodeId(), trackingDto);
      pilotToTrackingMap.put(pilot, hubToTrackingMap);
    }
  }

  private void syncTripDtoAndUpdatedTripDto(
      Map<Long, PilotManagementTripDto> pilotManagementTripDtoMap,
      Map<Long, Map<Long, CustomVehicleNodeTrackingDto>> pilotToTrackingMap,
      Long pilotId, NodeDto dryRunSourceDto, List<PilotStateDTO> pilotsFound,
      Map<Long, User> userMap) {
    if (pilotToTrackingMap.get(pilotId) != null && pilotToTrackingMap.get(pilotId)
        .get(dryRunSourceDto.getNodeId()) != null) {
      CustomVehicleNodeTrackingDto trackingDto = pilotToTrackingMap.get(pilotId)
          .get(dryRunSourceDto.getNodeId());
      Long trackingId = trackingDto.getCurrentTrackingDto().getId();
      PilotManagementTripDto oldTrip = pilotManagementTripDtoMap.get(trackingId);
      if (oldTrip != null) {
        List<BasicPilotInfoDTO> oldPilots = oldTrip.getPilots();

        List<Long> pilotsToBeRemoved = Collections.singletonList(pilotId);
        List<Long> pilotsToBeAdded = new ArrayList<>();

        if (!CollectionUtils.isEmpty(pilotsFound)) {
          pilotsToBeAdded = pilotsFound.stream().map(PilotStateDTO::getId)
              .collect(Collectors.toList());
          Long pilotIdToBeAdded = pilotsToBeAdded.get(0);
          if (pilotToTrackingMap.get(pilotIdToBeAdded) != null
              && pilotToTrackingMap.get(pilotIdToBeAdded).get(dryRunSourceDto.getNodeId()) != null) {
            CustomVehicleNodeTrackingDto previousTracking =
                pilotToTrackingMap.get(pilotIdToBeAdded).get(dryRunSourceDto.getNodeId());
            PilotManagementTripDto tripDto = pilotManagementTripDtoMap.get(previousTracking
                .getCurrentTrackingDto().getId());
            if(tripDto != null){
              tripDto.getPilots().removeIf(x -> x.getId().equals(pilotIdToBeAdded));
              if(CollectionUtils.isEmpty(tripDto.getPilots())){
                pilotManagementTripDtoMap.remove(previousTracking.getCurrentTrackingDto().getId());
              }
            }
          }
          BasicPilotInfoDTO updatedPilot = oldPilots.stream()
              .filter(x -> x.getId().equals(pilotId)).findFirst().orElse(null);
          if (updatedPilot != null) {
            oldPilots.remove(updatedPilot);
            User user = userMap.get(pilotsToBeAdded.get(0));
            BasicPilotInfoDTO newPilot = new BasicPilotInfoDTO(user, updatedPilot.getPilotRole(),
                updatedPilot.getDrivingPilot());
            oldPilots.add(newPilot);
          }
        } else {
          // A trip whose only crew member leaves is removed from the map entirely rather than kept
          // with an empty pilot list.
          if (oldPilots.size() == 1) {
            pilotManagementTripDtoMap.remove(trackingId);
          } else {
            oldPilots.removeIf(x -> x.getId().equals(pilotId));
          }
        }
        updatePilotToTrackingMap(pilotToTrackingMap, pilotsToBeRemoved, pilotsToBeAdded,
            trackingDto);
      }
    }
  }

  /**
   * Finds the pilot's state in the supply pool: in the home list when source equals destination,
   * otherwise in the away list and then, if not found there, in the away-dry list for that
   * destination. Returns null for a null source or no match; if an id appears twice in a list, the
   * later entry wins. For a non-null source, the supply pool must hold an entry for it, or the
   * lookup throws.
   */
  @Override
  public PilotStateDTO getPilotStateDTOFromSupplyPool(Map<NodeDto, HomeAwayList> supplyPool,
      Long pilotId, NodeDto sourceDto, NodeDto destinationDto) {
    if (sourceDto == null) {
      return null;
    }
    List<PilotStateDTO> probablePilotStates = new ArrayList<>();
    if (sourceDto.equals(destinationDto)) {
      probablePilotStates = supplyPool.get(sourceDto).getHomePilots().get(sourceDto);
    } else {
      if (supplyPool.get(sourceDto).getAwayPilots() != null) {
        probablePilotStates = supplyPool.get(sourceDto).getAwayPilots().get(destinationDto);
      }
    }
    PilotStateDTO myPilot = null;
    if (probablePilotStates != null) {
      for (PilotStateDTO x : probablePilotStates) {
        if (x.getId().equals(pilotId)) {
          myPilot = x;
        }
      }
    }
    if (myPilot == null && !sourceDto.equals(destinationDto)) {
      // can be in Dry pool
      if (supplyPool.get(sourceDto).getAwayDryPilots() != null) {
        probablePilotStates = supplyPool.get(sourceDto).getAwayDryPilots().get(destinationDto);
        if (probablePilotStates != null) {
          for (PilotStateDTO x : probablePilotStates) {
            if (x.getId().equals(pilotId)) {
              myPilot = x;
            }
          }
        }
      }
    }
    return myPilot;
  }
}
