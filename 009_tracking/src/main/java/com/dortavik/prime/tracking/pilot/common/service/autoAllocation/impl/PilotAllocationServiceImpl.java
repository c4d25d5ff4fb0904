package com.dortavik.prime.tracking.pilot.common.service.autoAllocation.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.enums.PilotState;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.model.PrimeProperty;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.common.service.HubService;
import com.dortavik.prime.tracking.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.constants.DutyConstant;
import com.dortavik.prime.tracking.pilot.common.dto.PilotDryRunRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.PilotStateDTO;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.BasicPilotInfoDTO;
import com.dortavik.prime.tracking.pilot.common.dto.pilotManagement.AutoAllocationDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilotManagement.PilotAutoAllocationParamsDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilotManagement.RequiredPilotsDetail;
import com.dortavik.prime.tracking.pilot.common.dto.simulation.HomeAwayList;
import com.dortavik.prime.tracking.pilot.common.dto.trip.CustomVehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.PilotManagementTripDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.enums.AllocationMissedReasons;
import com.dortavik.prime.tracking.pilot.common.enums.SimulatorMode;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityMissReason;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.model.mongo.AutoAllocationFinalStatistics;
import com.dortavik.prime.tracking.pilot.common.model.mysql.DoubleDriverPair;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Vehicle;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.autoAllocation.UnallocatedTrackingsLog;
import com.dortavik.prime.tracking.pilot.common.model.mysql.leave.PilotLeave;
import com.dortavik.prime.tracking.pilot.common.repository.mongo.AutoAllocationFinalStatRepo;
import com.dortavik.prime.tracking.pilot.common.service.ActivityDeletionService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.DoubleDriverService;
import com.dortavik.prime.tracking.pilot.common.service.PilotDryRunService;
import com.dortavik.prime.tracking.pilot.common.service.PilotRestService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTrackingTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.autoAllocation.AllocationPipelineService;
import com.dortavik.prime.tracking.pilot.common.service.autoAllocation.PilotAllocationService;
import com.dortavik.prime.tracking.pilot.common.service.autoAllocation.UnallocatedTrackingLogService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.enums.AllocationEnums;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.PilotPoolCacheService;
import com.dortavik.prime.tracking.pilot.common.util.Constants;
import com.dortavik.prime.tracking.pilot.common.util.ListConversionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Auto allocation: matches the pilots of the supply pool (pilots by the pitstop they are free at,
 * home pilots keyed by that pitstop, away pilots keyed by their home) to the trackings of the
 * demand pool (departures by source and destination node), in the order the trackings come, and
 * saves the matches as trip pilots. Every move of a pilot is written to the in-memory state map
 * (pilot id to the node and time it is free at) and to the supply pool, so later trackings see it.
 */
@Slf4j
@Service
public class PilotAllocationServiceImpl implements PilotAllocationService {

  @Autowired private PilotPoolCacheService pilotPoolCacheService;
  @Autowired private PrimePropertyService primePropertyService;
  @Autowired private HubService hubService;
  @Autowired private UserService userService;
  @Autowired private VehicleTrackingTriggerService vehicleTrackingTriggerService;
  @Autowired private DoubleDriverService doubleDriverService;
  @Autowired private UnallocatedTrackingLogService unallocatedTrackingLogService;
  @Autowired private AutoAllocationFinalStatRepo autoAllocationFinalStatRepo;
  @Lazy @Autowired private ActivityService activityService;
  @Lazy @Autowired private ActivityDeletionService activityDeletionService;
  @Lazy @Autowired private PilotRestService pilotRestService;
  @Lazy @Autowired private PilotDryRunService pilotDryRunService;
  @Lazy @Autowired private AllocationPipelineService allocationPipelineService;

  /**
   * Pilots free before shiftDate; pilots on leave are not supply.
   */
  @Override
  public List<PilotCacheObject> getPilotStatesForSupplyPool(DateTime shiftDate) {
    return pilotPoolCacheService.getPilotsWithNATLessThan(shiftDate).stream()
        .filter(p -> null != p.getPilotState() && !PilotState.LEAVE.equals(p.getPilotState()))
        .collect(Collectors.toList());
  }

  /**
   * Source node to destination node (the next tracking's node) to trackings in ETD order.
   * Trackings without a next tracking lead nowhere and are left out.
   */
  @Override
  public Map<NodeDto, Map<NodeDto, List<CustomVehicleNodeTrackingDto>>> getTrackingPoolMap(
      List<CustomVehicleNodeTrackingDto> trackingDtos) {
    Map<NodeDto, Map<NodeDto, List<CustomVehicleNodeTrackingDto>>> pool = new HashMap<>();
    for (CustomVehicleNodeTrackingDto tracking : trackingDtos) {
      if (null == tracking.getNextTrackingDto()) {
        continue;
      }
      ListConversionUtils.addToListForKeyInMap(
          pool.computeIfAbsent(tracking.getCurrentTrackingDto().getNode(), k -> new HashMap<>()),
          tracking.getNextTrackingDto().getNode(), tracking);
    }
    pool.values().forEach(m -> m.values().forEach(l -> l.sort(
        Comparator.comparing(t -> t.getCurrentTrackingDto().getEtd()))));
    return pool;
  }

  @Override
  public List<VehicleNodeTrackingDto> getNewVehicleNodeTrackings(String runId,
      List<Long> vehicleNodeTrackingIds) {
    log.info("{} fetching {} trackings", runId, vehicleNodeTrackingIds.size());
    return getNewVehicleNodeTrackings(vehicleNodeTrackingIds);
  }

  @Override
  public List<VehicleNodeTrackingDto> getNewVehicleNodeTrackings(List<Long> trackingIds) {
    if (CollectionUtils.isEmpty(trackingIds)) {
      return new ArrayList<>();
    }
    List<VehicleNodeTrackingDto> trackings = vehicleTrackingTriggerService.getVehicleTrackingInfo(trackingIds);
    return null != trackings ? trackings : new ArrayList<>();
  }

  /**
   * One run: matches demand and supply, then (outside simulation) saves the matches, the dry runs
   * asked for and the logs. Returns tracking id to the trip with its pilots.
   */
  @Override
  public Map<Long, PilotManagementTripDto> autoAllocateAllPilots(
      List<CustomVehicleNodeTrackingDto> trackings,
      Map<NodeDto, Map<NodeDto, List<CustomVehicleNodeTrackingDto>>> trackingPoolMap,
      Map<NodeDto, HomeAwayList> supplyPoolCopy,
      Boolean isFirstRun,
      Map<Long, List<BasicPilotInfoDTO>> allocatedPilots,
      Map<Long, AutoAllocationDto> autoAllocationMap,
      Map<Long, UnallocatedTrackingsLog> unallocatedLogs,
      Boolean isDryRun,
      Map<NodeDto, Map<NodeDto, List<CustomVehicleNodeTrackingDto>>> trackingPoolCopy,
      Map<String, List<DoubleDriverPair>> eligibleDoublePairs,
      Map<String, Vehicle> vehicles,
      Map<Long, List<NodeDto>> destinationMap,
      PilotAutoAllocationParamsDto params,
      List<CustomVehicleNodeTrackingDto> allTrackings,
      List<PilotCacheObject> pilotCacheObjects) {
    Map<Long, PilotManagementTripDto> matchingMap = new HashMap<>();
    Map<Long, Integer> extraSpaceMap = new HashMap<>();
    Map<Long, AutoAllocationFinalStatistics> statisticsMap = new HashMap<>();
    Map<String, List<PilotDryRunRequestDto>> dryRunRequests = new HashMap<>();
    // Hub-wise runs take the configured nodes only; otherwise every source node of the demand.
    List<NodeDto> nodes = Boolean.TRUE.equals(isFirstRun) && !CollectionUtils.isEmpty(params.getNodeList())
        ? params.getNodeList() : new ArrayList<>(trackingPoolMap.keySet());
    matchDemandAndSupplyVersion2(matchingMap, trackings, supplyPoolCopy, nodes, eligibleDoublePairs,
        allocatedPilots, vehicles, extraSpaceMap, autoAllocationMap, statisticsMap, unallocatedLogs,
        params, trackingPoolMap, destinationMap, trackingPoolCopy, params.getNodeList(),
        pilotCacheObjects);
    String runId = params.getLogMarker();
    printTheLogs(allTrackings, extraSpaceMap, matchingMap, dryRunRequests, runId);
    if (!Boolean.TRUE.equals(params.getSimulation())) {
      saveTheMatchingsInDatabase(matchingMap, dryRunRequests, unallocatedLogs, runId);
      saveLogsInDatabase(statisticsMap, new HashMap<>(), matchingMap, dryRunRequests,
          unallocatedLogs, runId);
    }
    return matchingMap;
  }

  /**
   * The first pilot is the driving one when a driving pilot is required; the role is the one
   * required (DOUBLE_DRIVER when isDoubleDriver), DRY_RUN without a requirement.
   */
  @Override
  public List<BasicPilotInfoDTO> getBasicPilotInfoDTOs(List<PilotStateDTO> states,
      RequiredPilotsDetail requiredPilots, Boolean isDoubleDriver) {
    List<Long> ids = states.stream().map(PilotStateDTO::getId).collect(Collectors.toList());
    Map<Long, User> users = userService.getUserMapIgnoreIsActive(ids);
    PilotRole role = null == requiredPilots ? PilotRole.DRY_RUN
        : Boolean.TRUE.equals(isDoubleDriver) ? PilotRole.DOUBLE_DRIVER
            : null != requiredPilots.getRoleRequired() ? requiredPilots.getRoleRequired() : PilotRole.PRIMARY;
    boolean drivingRequired = null != requiredPilots
        && Boolean.TRUE.equals(requiredPilots.getIsDrivingPilotRequired());
    List<BasicPilotInfoDTO> pilots = new ArrayList<>();
    for (PilotStateDTO state : states) {
      User user = users.get(state.getId());
      if (null == user) {
        log.warn("No user for pilot {}", state.getId());
        continue;
      }
      BasicPilotInfoDTO pilot = new BasicPilotInfoDTO(user, role, drivingRequired);
      drivingRequired = false;
      pilot.setAutoAllocated(Boolean.TRUE);
      pilot.setNextAvailableTimeStamp(state.getAllocatedTillTime());
      pilots.add(pilot);
    }
    return pilots;
  }

  /**
   * Deletes the activities of breached trackings, each with its reason as remark; returns the ids
   * deleted. One that cannot be deleted is logged and left out.
   */
  @Override
  public List<Long> deallocateTheBreachedTrackings(List<Long> breachedTrackings,
      Map<Long, String> breachReasons) {
    List<Long> removed = new ArrayList<>();
    if (CollectionUtils.isEmpty(breachedTrackings)) {
      return removed;
    }
    for (PilotActivity activity : activityService.getByIdList(breachedTrackings)) {
      try {
        activityDeletionService.deleteThisActivity(activity, ActivityMissReason.BREACH, null,
            breachReasons.get(activity.getId()), Constants.SYSTEM_USER, new ArrayList<>());
        removed.add(activity.getId());
      } catch (Exception e) {
        log.error("[BREACH] could not delete activity {}", activity.getId(), e);
      }
    }
    return removed;
  }

  /**
   * Fills the lists given: home pilots at the source, away pilots at the source whose home is the
   * destination, shift pilots (away pilots whose home lies on the tracking's route to the
   * destination) and all of them as available pilots.
   */
  @Override
  public void getPilotPoolForTracking(Map<NodeDto, HomeAwayList> supplyPoolCopy,
      CustomVehicleNodeTrackingDto tracking, NodeDto source, NodeDto dest,
      List<PilotStateDTO> homePilots, List<PilotStateDTO> awayPilots,
      List<PilotStateDTO> shiftPilots, List<PilotStateDTO> availablePilots,
      Map<Long, PilotManagementTripDto> matchListMap, Map<Long, List<NodeDto>> destinationMap,
      Map<Long, List<BasicPilotInfoDTO>> allocatedPilots,
      Map<Long, AutoAllocationDto> autoAllocationCopy) {
    homePilots.addAll(getPilotsFromSupplyPoolAtNodeForNode(supplyPoolCopy, source, source));
    awayPilots.addAll(getPilotsFromSupplyPoolAtNodeForNode(supplyPoolCopy, source, dest));
    List<NodeDto> route = new ArrayList<>();
    if (null != destinationMap.get(tracking.getCurrentTrackingDto().getId())) {
      route.addAll(destinationMap.get(tracking.getCurrentTrackingDto().getId()));
    }
    tracking.getOrderedNodes().forEach(n -> route.add(n.getNode()));
    for (NodeDto node : route) {
      if (!node.equals(dest) && !node.equals(source) && node.getNodeType() == NodeType.PITSTOP) {
        for (PilotStateDTO pilot : getPilotsFromSupplyPoolAtNodeForNode(supplyPoolCopy, source, node)) {
          if (!shiftPilots.contains(pilot)) {
            shiftPilots.add(pilot);
          }
        }
      }
    }
    availablePilots.addAll(awayPilots);
    availablePilots.addAll(shiftPilots);
    availablePilots.addAll(homePilots);
  }

  /**
   * Where the pilot is free after riding the tracking: a dry run pilot goes home; a pilot whose
   * home lies on the vehicle's route gets down there; else the next tracking's node.
   */
  @Override
  public NodeDto getNodeDtoFromTrackingDto(PilotStateDTO pilotStateDTO, PilotRole pilotRole,
      CustomVehicleNodeTrackingDto tracking) {
    NodeDto home = pilotStateDTO.getParentNode();
    if (PilotRole.DRY_RUN.equals(pilotRole) && null != home) {
      return home;
    }
    for (VehicleNodeTrackingDto node : tracking.getOrderedNodes()) {
      if (null != home && home.equals(node.getNode())
          && !home.equals(tracking.getCurrentTrackingDto().getNode())) {
        return home;
      }
    }
    return null != tracking.getNextTrackingDto() ? tracking.getNextTrackingDto().getNode() : null;
  }

  /**
   * Pilots free at sourceNode: its home pilots when node is sourceNode, else its away pilots whose
   * home is node (away dry pilots included). Never null.
   */
  @Override
  public List<PilotStateDTO> getPilotsFromSupplyPoolAtNodeForNode(
      Map<NodeDto, HomeAwayList> supplyPool, NodeDto sourceNode, NodeDto node) {
    List<PilotStateDTO> pilots = new ArrayList<>();
    HomeAwayList pool = supplyPool.get(sourceNode);
    if (null == pool) {
      return pilots;
    }
    if (sourceNode.equals(node)) {
      addAll(pilots, pool.getHomePilots(), node);
    } else {
      addAll(pilots, pool.getAwayPilots(), node);
      addAll(pilots, pool.getAwayDryPilots(), node);
    }
    return pilots;
  }

  /**
   * Picks up to requiredCount eligible pilots into unplannedPilots (the caller's result list),
   * taking the lists in the order given, each longest-waiting first. Returns the activity start:
   * the ETD, or the latest time a picked pilot is free if later; null when none is picked.
   */
  @Override
  public Long getEligiblePilotsFromSuppliedPool(List<PilotStateDTO> homePilots,
      List<PilotStateDTO> awayPilots, List<PilotStateDTO> shiftPilots,
      List<PilotStateDTO> unplannedPilots, int requiredCount, DateTime etd,
      Map<Long, AutoAllocationDto> autoAllocationMap, VehicleNodeTrackingDto previousTracking,
      VehicleNodeTrackingDto currentTracking, Boolean isFirstTracking,
      PilotAutoAllocationParamsDto params, Boolean isDoubleDriver) {
    for (List<PilotStateDTO> group : Arrays.asList(homePilots, awayPilots, shiftPilots)) {
      if (CollectionUtils.isEmpty(group)) {
        continue;
      }
      List<PilotStateDTO> sorted = new ArrayList<>(group);
      sorted.sort(Comparator.comparing(PilotStateDTO::getAllocatedTillTime,
          Comparator.nullsFirst(Comparator.naturalOrder())));
      for (PilotStateDTO pilot : sorted) {
        if (unplannedPilots.size() >= requiredCount) {
          break;
        }
        if (!containsPilot(unplannedPilots, pilot.getId())
            && checkForPilotEligibility(pilot, previousTracking, currentTracking, params,
                Boolean.TRUE.equals(isFirstTracking), Boolean.TRUE.equals(isDoubleDriver),
                autoAllocationMap)) {
          unplannedPilots.add(pilot);
        }
      }
    }
    return getActivityStartTime(etd, unplannedPilots);
  }

  /**
   * When too few pilots are free at the ETD, the departure may wait up to ALLOCATION_REFERENCE_SHIFT
   * for pilots who become free in that time (only those at pseudoShiftEligibleNode when given).
   * Picked pilots go to selectedPilots and pilotsFromSamePool; returns the shifted start, or
   * currentShiftId when nobody is picked.
   */
  @Override
  public Long getEligiblePilotsByETDShift(Long currentShiftId,
      VehicleNodeTrackingDto previousTracking, VehicleNodeTrackingDto currentTracking, int count,
      List<PilotStateDTO> homePilots, List<PilotStateDTO> awayPilots,
      List<PilotStateDTO> shiftPilots, List<PilotStateDTO> unplannedPilots,
      List<PilotStateDTO> selectedPilots, List<PilotStateDTO> pilotsFromSamePool,
      PilotAutoAllocationParamsDto params, Map<Long, AutoAllocationDto> autoAllocationMap,
      NodeDto pseudoShiftEligibleNode) {
    DateTime etd = previousTracking.getEtd();
    DateTime latest = etd.plus(AllocationEnums.ALLOCATION_REFERENCE_SHIFT.longValue());
    List<PilotStateDTO> candidates = new ArrayList<>();
    for (List<PilotStateDTO> group : Arrays.asList(homePilots, awayPilots, shiftPilots, unplannedPilots)) {
      if (null != group) {
        group.stream()
            .filter(p -> null != p.getAllocatedTillTime() && p.getAllocatedTillTime().isAfter(etd)
                && !p.getAllocatedTillTime().isAfter(latest))
            .filter(p -> null == pseudoShiftEligibleNode || pseudoShiftEligibleNode.equals(p.getAllocatedTillNode()))
            .filter(p -> !containsPilot(selectedPilots, p.getId()) && !containsPilot(candidates, p.getId()))
            .forEach(candidates::add);
      }
    }
    candidates.sort(Comparator.comparing(PilotStateDTO::getAllocatedTillTime));
    Long shift = currentShiftId;
    for (PilotStateDTO pilot : candidates) {
      if (count <= 0) {
        break;
      }
      VehicleNodeTrackingDto shifted = new VehicleNodeTrackingDto(previousTracking.getNode(),
          previousTracking.getEta(), pilot.getAllocatedTillTime());
      shifted.setId(previousTracking.getId());
      if (checkForPilotEligibility(pilot, shifted, currentTracking, params, false, false,
          autoAllocationMap)) {
        selectedPilots.add(pilot);
        pilotsFromSamePool.add(pilot);
        shift = null == shift ? pilot.getAllocatedTillTime().getMillis()
            : Math.max(shift, pilot.getAllocatedTillTime().getMillis());
        count--;
      }
    }
    return shift;
  }

  /**
   * A pilot can ride previousTracking (to currentTracking) when not on leave, free by its ETD, not
   * marked unfavourable for it and on no approved leave over the ride.
   */
  @Override
  public boolean checkForPilotEligibility(PilotStateDTO pilot,
      VehicleNodeTrackingDto previousTracking, VehicleNodeTrackingDto currentTracking,
      PilotAutoAllocationParamsDto params, boolean isFirstTracking, boolean isDoubleDriver,
      Map<Long, AutoAllocationDto> autoAllocationMap) {
    if (PilotState.LEAVE.equals(pilot.getPilotState()) || null == previousTracking.getEtd()) {
      return false;
    }
    DateTime etd = previousTracking.getEtd();
    if (null != pilot.getAllocatedTillTime() && pilot.getAllocatedTillTime().isAfter(etd)) {
      return false;
    }
    AutoAllocationDto state = null != autoAllocationMap ? autoAllocationMap.get(pilot.getId()) : null;
    if (null != state && null != state.getUnfavourableTrackings()
        && state.getUnfavourableTrackings().contains(previousTracking.getId())) {
      return false;
    }
    DateTime rideEnd = null != currentTracking && null != currentTracking.getEta()
        ? currentTracking.getEta() : etd.plus(AllocationEnums.ALLOCATION_WINDOW.longValue());
    if (!CollectionUtils.isEmpty(pilot.getLeaves())) {
      for (PilotLeave leave : pilot.getLeaves()) {
        if (leave.getStartTimestamp().isBefore(rideEnd) && leave.getEndTimestamp().isAfter(etd)) {
          return false;
        }
      }
    }
    return true;
  }

  @Override
  public List<BasicPilotInfoDTO> getPilotsAllocatedOnTracking(
      Map<Long, PilotManagementTripDto> matchingMap,
      Map<Long, List<BasicPilotInfoDTO>> allocatedPilots, VehicleNodeTrackingDto tracking) {
    List<BasicPilotInfoDTO> pilots = new ArrayList<>();
    PilotManagementTripDto trip = matchingMap.get(tracking.getId());
    if (null != trip && null != trip.getPilots()) {
      pilots.addAll(trip.getPilots());
    }
    if (null != allocatedPilots && null != allocatedPilots.get(tracking.getId())) {
      for (BasicPilotInfoDTO pilot : allocatedPilots.get(tracking.getId())) {
        if (pilots.stream().noneMatch(p -> Objects.equals(p.getId(), pilot.getId()))) {
          pilots.add(pilot);
        }
      }
    }
    return pilots;
  }

  /**
   * Where the pilots on the tracking get down: the node an allocated pilot is free at, else the
   * last node of the tracking's route sequence, else the next tracking's node.
   */
  @Override
  public NodeDto getDestinationNodeForTracking(Map<Long, PilotManagementTripDto> matchingMap,
      Map<Long, List<BasicPilotInfoDTO>> allocatedPilots,
      Map<Long, AutoAllocationDto> autoAllocationMap, Map<Long, List<NodeDto>> destinationMap,
      CustomVehicleNodeTrackingDto tracking) {
    NodeDto source = tracking.getCurrentTrackingDto().getNode();
    for (BasicPilotInfoDTO pilot : getPilotsAllocatedOnTracking(matchingMap, allocatedPilots,
        tracking.getCurrentTrackingDto())) {
      AutoAllocationDto state = autoAllocationMap.get(pilot.getId());
      if (!PilotRole.DRY_RUN.equals(pilot.getPilotRole()) && null != state
          && null != state.getAllocatedTillNode() && !source.equals(state.getAllocatedTillNode())) {
        return state.getAllocatedTillNode();
      }
    }
    List<NodeDto> route = destinationMap.get(tracking.getCurrentTrackingDto().getId());
    if (!CollectionUtils.isEmpty(route)) {
      return route.get(route.size() - 1);
    }
    return null != tracking.getNextTrackingDto() ? tracking.getNextTrackingDto().getNode() : null;
  }

  /**
   * Records the pilots on the tracking (matchListMap) and moves each to where the ride leaves
   * them. shiftId is the activity start (epoch millis), or null to start at the ETD.
   */
  @Override
  public void allocateSelectedPilots(PilotRole type, Map<Long, AutoAllocationDto> autoAllocationMap,
      Map<Long, AutoAllocationDto> autoAllocationCopy, Map<NodeDto, HomeAwayList> supplyPool,
      Map<NodeDto, HomeAwayList> supplyPoolCopy, List<PilotStateDTO> sourceNext3Pilot,
      Map<Long, PilotManagementTripDto> matchListMap,
      Map<Long, List<BasicPilotInfoDTO>> allocatedPilots, RequiredPilotsDetail requiredPilots,
      boolean isDoubleDriverPair, Long shiftId, List<NodeDto> destinationHubs,
      PilotAutoAllocationParamsDto params, CustomVehicleNodeTrackingDto tracking) {
    RequiredPilotsDetail required = PilotRole.DRY_RUN.equals(type) ? null : requiredPilots;
    updateMatchListMap(matchListMap, allocatedPilots, required, tracking.getCurrentTrackingDto(),
        tracking.getNextTrackingDto(), sourceNext3Pilot,
        !PilotRole.DRY_RUN.equals(type) && isDoubleDriverPair, shiftId, destinationHubs);
    DateTime start = null != shiftId ? new DateTime(shiftId) : tracking.getCurrentTrackingDto().getEtd();
    for (PilotStateDTO pilot : sourceNext3Pilot) {
      syncInMemoryStateMapAndSupplyPoolAux(pilot, type, autoAllocationMap, autoAllocationCopy,
          supplyPool, supplyPoolCopy, start, params, tracking);
    }
  }

  /**
   * Moves one pilot for a ride of tracking starting at newEtd: in both state maps and both supply
   * pools (any of them may be null), the pilot is now free at the ride's end node after the rest
   * due there.
   */
  @Override
  public void syncInMemoryStateMapAndSupplyPoolAux(PilotStateDTO pilotState, PilotRole role,
      Map<Long, AutoAllocationDto> autoAllocationMap, Map<Long, AutoAllocationDto> autoAllocationCopy,
      Map<NodeDto, HomeAwayList> supplyPool, Map<NodeDto, HomeAwayList> supplyPoolCopy,
      DateTime newEtd, PilotAutoAllocationParamsDto params, CustomVehicleNodeTrackingDto tracking) {
    NodeDto source = tracking.getCurrentTrackingDto().getNode();
    NodeDto destination = getNodeDtoFromTrackingDto(pilotState, role, tracking);
    long freeAt = getAllocatedTillTime(tracking, destination, pilotState, role, newEtd);
    boolean dryRun = PilotRole.DRY_RUN.equals(role);
    if (null != autoAllocationMap) {
      syncPilotToInMemoryStateMap(pilotState, autoAllocationMap, destination, freeAt, dryRun);
    }
    if (null != autoAllocationCopy) {
      syncPilotToInMemoryStateMap(pilotState, autoAllocationCopy, destination, freeAt, dryRun);
    }
    pilotState.setAllocatedTillTime(new DateTime(freeAt));
    if (null != supplyPool) {
      syncEntireSupplyPool(pilotState, source, destination, supplyPool);
    }
    if (null != supplyPoolCopy && supplyPoolCopy != supplyPool) {
      syncEntireSupplyPool(pilotState, source, destination, supplyPoolCopy);
    }
  }

  /**
   * The pilot's state is now: free at destinationNode at shiftId (epoch millis), waiting there.
   * The flag is the one dry run moves pass as true; it marks the last move as a dry run.
   */
  @Override
  public void syncPilotToInMemoryStateMap(PilotStateDTO selectedPilot,
      Map<Long, AutoAllocationDto> updatedState, NodeDto destinationNode, Long shiftId,
      boolean isDoubleDriverPair) {
    AutoAllocationDto state = updatedState.get(selectedPilot.getId());
    if (null == state) {
      state = new AutoAllocationDto();
      state.setParentHubId(null != selectedPilot.getParentNode() ? selectedPilot.getParentNode().getNodeId() : null);
      state.setUnfavourableTrackings(new ArrayList<>());
      updatedState.put(selectedPilot.getId(), state);
    }
    state.setAllocatedTillNode(destinationNode);
    state.setAllocatedTillTime(shiftId);
    state.setPilotState(PilotState.WAITING_AT_NODE);
    state.setPreviousActivityDryRun(isDoubleDriverPair);
  }

  /**
   * A double driver route needs two double drivers (the driving one if none is); any other route
   * one primary, unless a primary or double driver is on it. Null when nothing is needed.
   */
  @Override
  public RequiredPilotsDetail getRequiredPilotSpecifications(
      Map<Long, List<BasicPilotInfoDTO>> lockedList, CustomVehicleNodeTrackingDto tracking,
      Boolean isDoubleDriver, Map<Long, PilotManagementTripDto> pilotManagementTripDtoMap) {
    int doubleDrivers = 0;
    boolean primary = false;
    boolean driving = false;
    for (BasicPilotInfoDTO pilot : getPilotsAllocatedOnTracking(pilotManagementTripDtoMap,
        lockedList, tracking.getCurrentTrackingDto())) {
      if (PilotRole.DOUBLE_DRIVER.equals(pilot.getPilotRole())) {
        doubleDrivers++;
        driving = driving || Boolean.TRUE.equals(pilot.getDrivingPilot());
      } else if (PilotRole.PRIMARY.equals(pilot.getPilotRole())) {
        primary = true;
        driving = true;
      }
    }
    if (Boolean.TRUE.equals(isDoubleDriver)) {
      return doubleDrivers < 2
          ? new RequiredPilotsDetail(2 - doubleDrivers, !driving, PilotRole.DOUBLE_DRIVER) : null;
    }
    return !primary && doubleDrivers == 0 ? new RequiredPilotsDetail(1, true, PilotRole.PRIMARY) : null;
  }

  @Override
  public PilotManagementTripDto getPilotManagementDto(VehicleNodeTrackingDto first,
      VehicleNodeTrackingDto last, RequiredPilotsDetail requiredPilots) {
    List<NodeDto> nodes = new ArrayList<>();
    nodes.add(first.getNode());
    if (null != last) {
      nodes.add(last.getNode());
    }
    return PilotManagementTripDto.builder()
        .tripType(first.getJourneyType())
        .tripId(first.getJourneyId())
        .vehicleNumber(first.getVehicleNumber())
        .vehicleNodeTrackingId(first.getId())
        .etd(first.getEtd())
        .eta(null != last ? last.getEta() : null)
        .clientCode(first.getClientCode())
        .currentLocation(hubService.findByHubId(first.getNodeId()).getCode())
        .nodeDtos(nodes)
        .isDoubleDriverRequired(null != requiredPilots
            && PilotRole.DOUBLE_DRIVER.equals(requiredPilots.getRoleRequired()))
        .isTripPlacementDryRun(Boolean.TRUE.equals(first.getIsTripPlacementDryRun()))
        .pilots(new ArrayList<>())
        .build();
  }

  /**
   * Trips with newly auto allocated pilots get their pilots set, the dry runs asked for are
   * created and the unallocated logs are saved. A failure on one trip is logged and the rest go on.
   */
  @Override
  public void saveTheMatchingsInDatabase(Map<Long, PilotManagementTripDto> matchingMap,
      Map<String, List<PilotDryRunRequestDto>> dryRunRequests,
      Map<Long, UnallocatedTrackingsLog> unallocatedLogs, String runId) {
    for (PilotManagementTripDto trip : matchingMap.values()) {
      if (null == trip.getPilots()
          || trip.getPilots().stream().noneMatch(p -> Boolean.TRUE.equals(p.getAutoAllocated()))) {
        continue;
      }
      try {
        activityService.updateTripPilots(trip, trip.isTripPlacementDryRun());
      } catch (Exception e) {
        log.error("{} failed to save allocation of tracking {}", runId, trip.getVehicleNodeTrackingId(), e);
      }
    }
    for (List<PilotDryRunRequestDto> requests : dryRunRequests.values()) {
      for (PilotDryRunRequestDto request : requests) {
        try {
          pilotDryRunService.createNewDryRun(request, request.getStartNode().getNodeType(),
              request.getStartNode().getNodeId());
        } catch (Exception e) {
          log.error("{} failed to create dry run {}", runId, request, e);
        }
      }
    }
    // Trackings that got pilots after all are not logged as unallocated.
    List<UnallocatedTrackingsLog> logs = unallocatedLogs.entrySet().stream()
        .filter(e -> null == matchingMap.get(e.getKey())
            || CollectionUtils.isEmpty(matchingMap.get(e.getKey()).getPilots()))
        .map(Map.Entry::getValue).collect(Collectors.toList());
    if (!logs.isEmpty()) {
      unallocatedTrackingLogService.saveLogs(logs);
    }
  }

  @Override
  public void printTheLogs(List<CustomVehicleNodeTrackingDto> trackings, Map<Long, Integer> extra,
      Map<Long, PilotManagementTripDto> matchingMap,
      Map<String, List<PilotDryRunRequestDto>> dryRunRequests, String runId) {
    for (CustomVehicleNodeTrackingDto tracking : trackings) {
      Long id = tracking.getCurrentTrackingDto().getId();
      PilotManagementTripDto trip = matchingMap.get(id);
      log.info("{} tracking {} vehicle {} etd {} pilots {} extra seats {}", runId, id,
          tracking.getCurrentTrackingDto().getVehicleNumber(), tracking.getCurrentTrackingDto().getEtd(),
          null == trip || null == trip.getPilots() ? "[]"
              : trip.getPilots().stream().map(p -> p.getId() + ":" + p.getPilotRole()).collect(Collectors.toList()),
          extra.get(id));
    }
    dryRunRequests.forEach((key, requests) -> log.info("{} dry runs {}: {}", runId, key, requests.size()));
  }

  @Override
  public void saveLogsInDatabase(Map<Long, AutoAllocationFinalStatistics> statisticsMap,
      Map<String, AutoAllocationFinalStatistics> pairsPositionMap,
      Map<Long, PilotManagementTripDto> matchingMap,
      Map<String, List<PilotDryRunRequestDto>> dryRunRequests,
      Map<Long, UnallocatedTrackingsLog> unallocatedLogs, String runId) {
    List<AutoAllocationFinalStatistics> statistics = new ArrayList<>(statisticsMap.values());
    statistics.addAll(pairsPositionMap.values());
    for (AutoAllocationFinalStatistics s : statistics) {
      if (null == s.getKey()) {
        s.setKey(runId);
      }
    }
    if (!statistics.isEmpty()) {
      autoAllocationFinalStatRepo.saveAll(statistics);
    }
    log.info("{} saved {} statistics, {} matches, {} unallocated", runId, statistics.size(),
        matchingMap.size(), unallocatedLogs.size());
  }

  /**
   * The pilots can go on the tracking: some are given, none twice, none already on it, and
   * without a double driver pair no more than one pilot other than dry run ones ends up on it.
   */
  @Override
  public boolean validateAllocation(Map<Long, PilotManagementTripDto> matchingMap,
      Map<Long, List<BasicPilotInfoDTO>> allocated, List<PilotStateDTO> pilots,
      VehicleNodeTrackingDto tracking, boolean isDoubleDriver) {
    if (CollectionUtils.isEmpty(pilots)) {
      return false;
    }
    if (pilots.stream().map(PilotStateDTO::getId).distinct().count() != pilots.size()) {
      return false;
    }
    List<BasicPilotInfoDTO> onTracking = getPilotsAllocatedOnTracking(matchingMap, allocated, tracking);
    for (PilotStateDTO pilot : pilots) {
      if (onTracking.stream().anyMatch(p -> Objects.equals(p.getId(), pilot.getId()))) {
        return false;
      }
    }
    long drivers = onTracking.stream().filter(p -> !PilotRole.DRY_RUN.equals(p.getPilotRole())).count();
    return isDoubleDriver || drivers + pilots.size() <= 1;
  }

  /**
   * The trip of the tracking (made from first and last when new, starting with the pilots already
   * on it) gets the selected pilots; the activity starts at shiftId and runs through
   * pseudoDestinations when given.
   */
  @Override
  public void updateMatchListMap(Map<Long, PilotManagementTripDto> matchListMap,
      Map<Long, List<BasicPilotInfoDTO>> baseAllocationCopy,
      RequiredPilotsDetail requiredSpecifications, VehicleNodeTrackingDto first,
      VehicleNodeTrackingDto last, List<PilotStateDTO> selectedPilots, boolean isDoubleDriver,
      Long shiftId, List<NodeDto> pseudoDestinations) {
    PilotManagementTripDto trip = matchListMap.get(first.getId());
    if (null == trip) {
      trip = getPilotManagementDto(first, last, requiredSpecifications);
      if (null != baseAllocationCopy && null != baseAllocationCopy.get(first.getId())) {
        trip.getPilots().addAll(baseAllocationCopy.get(first.getId()));
      }
      matchListMap.put(first.getId(), trip);
    }
    if (null == trip.getPilots()) {
      trip.setPilots(new ArrayList<>());
    }
    trip.getPilots().addAll(getBasicPilotInfoDTOs(selectedPilots, requiredSpecifications, isDoubleDriver));
    if (isDoubleDriver) {
      trip.setIsDoubleDriverRequired(Boolean.TRUE);
    }
    if (null != shiftId) {
      trip.setActivityStartTime(shiftId);
    }
    if (!CollectionUtils.isEmpty(pseudoDestinations)) {
      trip.setRouteSequence(pseudoDestinations);
    }
  }

  /**
   * Takes the pilot (by id) out of every list of sourceNode's pool and puts it at
   * destinationNode: among the home pilots there if that is its home, else among the away pilots
   * keyed by its home.
   */
  @Override
  public void syncEntireSupplyPool(PilotStateDTO pilot, NodeDto sourceNode, NodeDto destinationNode,
      Map<NodeDto, HomeAwayList> supplyPool) {
    HomeAwayList source = supplyPool.get(sourceNode);
    if (null != source) {
      removePilot(source.getHomePilots(), pilot.getId());
      removePilot(source.getAwayPilots(), pilot.getId());
      removePilot(source.getAwayDryPilots(), pilot.getId());
    }
    pilot.setAllocatedTillNode(destinationNode);
    if (null == destinationNode) {
      return;
    }
    HomeAwayList destination = supplyPool.computeIfAbsent(destinationNode, k -> new HomeAwayList());
    NodeDto home = pilot.getParentNode();
    if (destinationNode.equals(home)) {
      if (null == destination.getHomePilots()) {
        destination.setHomePilots(new HashMap<>());
      }
      ListConversionUtils.addToListForKeyInMap(destination.getHomePilots(), destinationNode, pilot);
    } else {
      if (null == destination.getAwayPilots()) {
        destination.setAwayPilots(new HashMap<>());
      }
      ListConversionUtils.addToListForKeyInMap(destination.getAwayPilots(), home, pilot);
    }
  }

  /**
   * Seats left: DEFAULT_VEHICLE_CAPACITY less the pilots on the tracking, never below zero. The
   * vehicle master holds no seat count, so every vehicle gets the default.
   */
  @Override
  public int getExtraSpaceAvailableInVehicle(Map<Long, PilotManagementTripDto> matchingMap,
      Map<Long, List<BasicPilotInfoDTO>> allocatedPilots, Map<String, Vehicle> vehicleMap,
      VehicleNodeTrackingDto tracking) {
    int capacity = AllocationEnums.DEFAULT_VEHICLE_CAPACITY.integerValue();
    return Math.max(0, capacity - getPilotsAllocatedOnTracking(matchingMap, allocatedPilots, tracking).size());
  }

  @Override
  public Map<NodeDto, HomeAwayList> copySupplyPool(Map<NodeDto, HomeAwayList> pilotMapAtNodes) {
    Map<NodeDto, HomeAwayList> copy = new HashMap<>();
    pilotMapAtNodes.forEach((node, list) -> copy.put(node, new HomeAwayList(list)));
    return copy;
  }

  @Override
  public Map<Long, AutoAllocationDto> copyPilotToInMemoryStateMap(
      Map<Long, AutoAllocationDto> autoAllocationDtoMap) {
    Map<Long, AutoAllocationDto> copy = new HashMap<>();
    autoAllocationDtoMap.forEach((id, dto) -> copy.put(id, new AutoAllocationDto(dto)));
    return copy;
  }

  /**
   * Walks the trackings in the order given (the caller's priority order). For each tracking from
   * one of the nodes that still needs pilots: pilots free at the ETD, then pilots free within the
   * allowed ETD shift; with exactly the number required the pilots are allocated, otherwise the
   * tracking is logged as unallocated.
   */
  @Override
  public void matchDemandAndSupplyVersion2(Map<Long, PilotManagementTripDto> matchingMap,
      List<CustomVehicleNodeTrackingDto> trackings, Map<NodeDto, HomeAwayList> supplyPool,
      List<NodeDto> nodes, Map<String, List<DoubleDriverPair>> doublePairVehicleMap,
      Map<Long, List<BasicPilotInfoDTO>> allocated, Map<String, Vehicle> vehicleMap,
      Map<Long, Integer> extraSpaceMap, Map<Long, AutoAllocationDto> autoAllocationMap,
      Map<Long, AutoAllocationFinalStatistics> allocationStatisticsMap,
      Map<Long, UnallocatedTrackingsLog> unallocatedLogs, PilotAutoAllocationParamsDto params,
      Map<NodeDto, Map<NodeDto, List<CustomVehicleNodeTrackingDto>>> trackingPoolMap,
      Map<Long, List<NodeDto>> destinationMap,
      Map<NodeDto, Map<NodeDto, List<CustomVehicleNodeTrackingDto>>> finalTrackingPoolMap,
      List<NodeDto> pilotPoolingHubs, List<PilotCacheObject> pilotCacheObjects) {
    for (CustomVehicleNodeTrackingDto tracking : trackings) {
      VehicleNodeTrackingDto current = tracking.getCurrentTrackingDto();
      VehicleNodeTrackingDto next = tracking.getNextTrackingDto();
      NodeDto source = current.getNode();
      if (null == next || (!CollectionUtils.isEmpty(nodes) && !nodes.contains(source))) {
        continue;
      }
      NodeDto destination = next.getNode();
      boolean isDoubleDriver = Boolean.TRUE.equals(doubleDriverService.isDoubleDriverRequired(
          doublePairVehicleMap, source, destination, tracking, vehicleMap, null,
          SimulatorMode.LIVE_ALLOCATION.name()));
      RequiredPilotsDetail required =
          getRequiredPilotSpecifications(allocated, tracking, isDoubleDriver, matchingMap);
      if (null != required) {
        List<PilotStateDTO> home = new ArrayList<>();
        List<PilotStateDTO> away = new ArrayList<>();
        List<PilotStateDTO> shift = new ArrayList<>();
        List<PilotStateDTO> available = new ArrayList<>();
        getPilotPoolForTracking(supplyPool, tracking, source, destination, home, away, shift,
            available, matchingMap, destinationMap, allocated, autoAllocationMap);
        List<PilotStateDTO> selected = new ArrayList<>();
        Long start = getEligiblePilotsFromSuppliedPool(away, home, shift, selected,
            required.getNumPilotsRequired(), current.getEtd(), autoAllocationMap, current, next,
            false, params, isDoubleDriver);
        if (selected.size() < required.getNumPilotsRequired()) {
          start = getEligiblePilotsByETDShift(start, current, next,
              required.getNumPilotsRequired() - selected.size(), home, away, shift,
              new ArrayList<>(), selected, new ArrayList<>(), params, autoAllocationMap, null);
        }
        AutoAllocationFinalStatistics statistics = new AutoAllocationFinalStatistics();
        statistics.setTrackingId(current.getId());
        statistics.setTrackingDto(current);
        statistics.setPilotsRequired(required.getNumPilotsRequired());
        statistics.setFound(selected.size());
        statistics.setHomePilots(home.size());
        statistics.setAwayPilots(away.size());
        statistics.setSourceNodeDto(source);
        statistics.setDestinationNodeDto(destination);
        statistics.setKey(params.getLogMarker());
        allocationStatisticsMap.put(current.getId(), statistics);
        if (selected.size() == required.getNumPilotsRequired()
            && validateAllocation(matchingMap, allocated, selected, current, isDoubleDriver)) {
          allocateSelectedPilots(required.getRoleRequired(), autoAllocationMap, null, supplyPool,
              null, selected, matchingMap, allocated, required, isDoubleDriver, start,
              destinationMap.get(current.getId()), params, tracking);
        } else {
          unallocatedTrackingLogService.logUnallocatedTracking(unallocatedLogs, tracking,
              AllocationMissedReasons.SUITABLE_PILOT_UNAVAILABLE);
        }
      }
      extraSpaceMap.put(current.getId(),
          getExtraSpaceAvailableInVehicle(matchingMap, allocated, vehicleMap, current));
    }
  }

  /**
   * Each pilot's state from the cache: free at its allocation node (else its current node) at its
   * next available time. Pilots whose allocation node is not a pitstop (on the way back home
   * without a vehicle) go to the dry run map, the others to autoAllocationMap.
   */
  @Override
  public void populatePilotToInMemoryStateMap(List<PilotCacheObject> pilotCacheObjects,
      Map<Long, AutoAllocationDto> autoAllocationMap,
      Map<Long, AutoAllocationDto> autoAllocationCopy) {
    for (PilotCacheObject pilot : pilotCacheObjects) {
      NodeDto freeAt = null != pilot.getAllocationNodeDto() ? pilot.getAllocationNodeDto()
          : pilot.getCurrentNodeDto();
      if (null == freeAt || null == pilot.getNextAvailableTimestamp()) {
        continue;
      }
      AutoAllocationDto dto = new AutoAllocationDto();
      dto.setParentHubId(null != pilot.getHomeNode() ? pilot.getHomeNode().getNodeId() : null);
      dto.setPilotState(pilot.getPilotState());
      dto.setAllocatedTillTime(pilot.getNextAvailableTimestamp().getMillis());
      dto.setAllocatedTillNode(freeAt);
      dto.setDutyAccepted(PilotState.DUTY_ACCEPTED.equals(pilot.getPilotState()));
      dto.setUnfavourableTrackings(new ArrayList<>());
      if (freeAt.getNodeType() == NodeType.PITSTOP) {
        autoAllocationMap.put(pilot.getPilotId(), dto);
      } else {
        dto.setPreviousActivityDryRun(true);
        autoAllocationCopy.put(pilot.getPilotId(), dto);
      }
    }
  }

  /**
   * Active hubs, less those whose display names are listed in AUTO_ALLOCATION_HUB_LIST.
   */
  @Override
  public List<NodeDto> getNodeListForAutAllocation() {
    List<NodeDto> hubs = hubService.getAllActiveRealHubs().stream().map(NodeDto::new)
        .collect(Collectors.toList());
    PrimeProperty property = primePropertyService.getProperty(PrimePropertyName.AUTO_ALLOCATION_HUB_LIST);
    if (null == property || null == property.getVariableValue()) {
      return hubs;
    }
    List<String> excluded = Arrays.stream(property.getVariableValue().split(","))
        .map(String::trim).collect(Collectors.toList());
    return hubs.stream().filter(h -> !excluded.contains(h.getDisplayName()))
        .collect(Collectors.toList());
  }

  /**
   * Runs the pipeline when ENABLE_AUTO_ALLOCATION is on: from shiftId (epoch millis; now when
   * null) over AUTO_ALLOCATION_WINDOW_INTERVAL (ALLOCATION_WINDOW when unset).
   */
  @Override
  public void autoAllocation(Long shiftId) {
    if (!primePropertyService.getBoolean(PrimePropertyName.ENABLE_AUTO_ALLOCATION, false)) {
      log.info("Auto allocation is disabled");
      return;
    }
    DateTime referenceTime = null != shiftId ? new DateTime(shiftId) : DateTime.now();
    Long window = primePropertyService.getValueOrDefault(
        PrimePropertyName.AUTO_ALLOCATION_WINDOW_INTERVAL,
        AllocationEnums.ALLOCATION_WINDOW.longValue(), Long.class);
    PilotAutoAllocationParamsDto params = PilotAutoAllocationParamsDto.builder()
        .logMarker("[AUTO ALLOCATION " + referenceTime.getMillis() + "]")
        .referenceTime(referenceTime)
        .simulation(Boolean.FALSE)
        .openWindow(referenceTime)
        .closeWindow(referenceTime.plus(window))
        .nodeList(getNodeListForAutAllocation())
        .dryRunWOVNodes(new ArrayList<>())
        .dryRunWVNodes(new ArrayList<>())
        .autoAllocationWindow(window)
        .build();
    allocationPipelineService.allocatePilots(params);
  }

  private long getAllocatedTillTime(CustomVehicleNodeTrackingDto tracking, NodeDto destination,
      PilotStateDTO pilot, PilotRole role, DateTime start) {
    VehicleNodeTrackingDto current = tracking.getCurrentTrackingDto();
    VehicleNodeTrackingDto next = tracking.getNextTrackingDto();
    if (null == next || null == next.getEta() || null == destination) {
      return Long.MAX_VALUE;
    }
    // A pilot unloading at a client warehouse stays with the vehicle until it leaves.
    if (destination.getNodeType() == NodeType.CLIENT_WAREHOUSE && null != next.getEtd()) {
      return next.getEtd().getMillis();
    }
    DateTime arrival = next.getEta();
    for (VehicleNodeTrackingDto node : tracking.getOrderedNodes()) {
      if (destination.equals(node.getNode()) && null != node.getEta()) {
        arrival = node.getEta();
        break;
      }
    }
    // A late start delays the arrival by as much.
    if (null != start && null != current.getEtd() && start.isAfter(current.getEtd())) {
      arrival = arrival.plus(start.getMillis() - current.getEtd().getMillis());
    }
    if (destination.equals(pilot.getParentNode())) {
      return arrival.getMillis() + DutyConstant.dutyToRestMap.get(0) * Constants.MILLIS_IN_HOUR;
    }
    Long rest = pilotRestService.getRestTimeForAwayPilotAux(null != start ? start : current.getEtd(),
        arrival, PilotRole.DRY_RUN.equals(role) ? PilotRole.PRIMARY : role, current.getNode(), destination);
    return arrival.getMillis() + (null != rest ? rest : 0L);
  }

  private static Long getActivityStartTime(DateTime etd, List<PilotStateDTO> pilots) {
    if (CollectionUtils.isEmpty(pilots)) {
      return null;
    }
    long start = etd.getMillis();
    for (PilotStateDTO pilot : pilots) {
      if (null != pilot.getAllocatedTillTime()) {
        start = Math.max(start, pilot.getAllocatedTillTime().getMillis());
      }
    }
    return start;
  }

  private static boolean containsPilot(List<PilotStateDTO> pilots, Long pilotId) {
    return pilots.stream().anyMatch(p -> Objects.equals(p.getId(), pilotId));
  }

  private static void addAll(List<PilotStateDTO> to, Map<NodeDto, List<PilotStateDTO>> from,
      NodeDto key) {
    if (null != from && null != from.get(key)) {
      to.addAll(from.get(key));
    }
  }

  private static void removePilot(Map<NodeDto, List<PilotStateDTO>> pools, Long pilotId) {
    if (null != pools) {
      pools.values().forEach(l -> {
        if (null != l) {
          l.removeIf(p -> Objects.equals(p.getId(), pilotId));
        }
      });
    }
  }
}
