/*
 * Runs one automatic pilot-allocation pass for vehicle trackings and, outside simulation, first
 * runs a breach pass that removes planned pilot activities and duties judged at risk.
 * allocatePilots guards the run with a persisted running flag, loads and filters trackings, and
 * splits them into allocated and unallocated lists. breachEngine then drops activities and overdue
 * duties, and the tracking ids it frees are appended to a shared list. The allocated trackings
 * with those ids rejoin the demand, demand and supply pools are built, and matching is delegated
 * to pilotAllocationService. The breach checks flow from getBreachedActivityIdsForTrackingLists
 * through getBreachedActivityIdsTracking into the late-arrival and FIFO checks, which all write
 * into one penalty map and one delete-reason map.
 */
package com.dortavik.prime.tracking.pilot.common.service.autoAllocation.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.BasicPilotInfoDTO;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.PilotLookupDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.CustomVehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.PilotManagementTripDto;
import com.dortavik.prime.tracking.common.enums.PilotState;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.DoubleDriverPair;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Vehicle;
import com.dortavik.prime.tracking.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.util.Constants;
import com.dortavik.prime.tracking.pilot.common.util.ListConversionUtils;
import com.dortavik.prime.tracking.pilot.common.constants.PilotAllocationConstant;
import com.dortavik.prime.tracking.pilot.common.dto.PilotStateDTO;
import com.dortavik.prime.tracking.pilot.common.dto.pilotManagement.AutoAllocationDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilotManagement.PilotAutoAllocationParamsDto;
import com.dortavik.prime.tracking.pilot.common.dto.simulation.HomeAwayList;
import com.dortavik.prime.tracking.pilot.common.enums.DutyDeletionReason;
import com.dortavik.prime.tracking.pilot.common.enums.PenaltyType;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityAssetStatus;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityDeleteReason;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.model.mysql.autoAllocation.UnallocatedTrackingsLog;
import com.dortavik.prime.tracking.pilot.common.model.mysql.leave.PilotLeave;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.AsyncLazyService;
import com.dortavik.prime.tracking.pilot.common.service.DoubleDriverService;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.LeaveService;
import com.dortavik.prime.tracking.pilot.common.service.PilotPenaltyService;
import com.dortavik.prime.tracking.pilot.common.service.PilotRestService;
import com.dortavik.prime.tracking.pilot.common.service.autoAllocation.AllocationPipelineService;
import com.dortavik.prime.tracking.pilot.common.service.autoAllocation.AllocationVehicleService;
import com.dortavik.prime.tracking.pilot.common.service.autoAllocation.PilotAllocationService;
import com.dortavik.prime.tracking.pilot.common.service.handover.VehicleAssetHandoverService;
import com.dortavik.prime.tracking.pilot.common.service.simulation.algo.SimulatorPilotService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.enums.AllocationEnums;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.PilotPoolCacheService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class AllocationPipelineServiceImpl implements AllocationPipelineService {

  private static final Logger log = LoggerFactory.getLogger(AllocationPipelineServiceImpl.class);

  /**
   * Supplies the asset check; an activity can be breached or FIFO-altered only when hasAssets
   * reports NO_ASSETS.
   */
  @Autowired private VehicleAssetHandoverService vehicleAssetHandoverService;

  @Autowired PilotAllocationService pilotAllocationService;

  @Autowired ActivityService activityService;

  @Autowired ActivityPlanService activityPlanService;

  @Autowired DutyService dutyService;

  @Autowired PilotPenaltyService pilotPenaltyService;

  @Autowired PrimePropertyService primePropertyService;

  @Autowired DoubleDriverService doubleDriverService;

  @Autowired LeaveService leaveService;

  @Autowired PilotRestService pilotRestService;

  @Autowired SimulatorPilotService simulatorPilotService;

  @Autowired AllocationVehicleService allocationVehicleService;

  /**
   * Injected through a lazy proxy and used here only to print the before and after statistics of
   * an allocation run.
   */
  @Autowired @Lazy AsyncLazyService asyncLazyService;

  /**
   * Cache of pilot states keyed by pilot id; breachEngine reads it to learn where each activity's
   * pilot currently is.
   */
  @Autowired PilotPoolCacheService pilotPoolCacheService;

  /**
   * Selects planned activities to drop, deletes planned duties whose report time is overdue, and
   * deallocates both. It appends every freed tracking id to breachedVNTIds, an in-out list the
   * caller reads afterwards, then applies penalties to the removed activities and deleted duties.
   */
  @Override
  public void breachEngine(Long startTime, List<Long> breachedVNTIds,
      Map<NodeDto, Map<NodeDto, CustomVehicleNodeTrackingDto>> nodeDtoToTrackingDtoMap,
      PilotAutoAllocationParamsDto inputParams) {
    List<Long> dutyIds = dutyService.getLatestDutyIds();
    // With no latest duties there is nothing to breach, so breachedVNTIds is left untouched and no
    // penalty is applied.
    if (CollectionUtils.isEmpty(dutyIds)) {
      return;
    }
    // Only PLANNED activities whose expected start is after startTime are considered; those
    // starting at a node in the HUBS_FOR_V2 list are excluded from every later check.
    List<PilotActivity> pilotActivities =
        activityService.getPilotActivitiesByStatusInAndDutyIdInAndExpectedStartTimeGreaterThan(
                Collections.singletonList(ActivityStatus.PLANNED), dutyIds, startTime)
            .stream()
            .filter(x -> !((List) AllocationEnums.HUBS_FOR_V2.value()).contains(x.getStartNode()))
            .collect(Collectors.toList());

    List<Long> plannedActivityIds =
        pilotActivities.stream().map(x -> x.getId()).collect(Collectors.toList());
    // Each activity's start plan gives its start tracking id, which becomes the key of
    // trackingIdToPilotActivityMap, so the breach checks run tracking by tracking.
    List<PilotActivityPlan> pilotActivityPlans =
        activityPlanService.getStartTrackingIdsForActivityIds(plannedActivityIds);
    Map<Long, PilotActivity> activityIdToPilotActivityMap =
        pilotActivities.stream().collect(Collectors.toMap(x -> x.getId(), x -> x));
    Map<Long, List<PilotActivity>> trackingIdToPilotActivityMap =
        activityService.createTrackingIdToPilotActivityMap(
            pilotActivityPlans, activityIdToPilotActivityMap);
    // Flattening the map keeps only activities that were placed under some tracking, so duties and
    // pilot states are loaded for exactly those.
    List<PilotActivity> activitiesForQuery =
        trackingIdToPilotActivityMap.values().stream()
            .flatMap(Collection::stream)
            .collect(Collectors.toList());
    Map<Long, PilotDuty> activityIdToPilotDutyMap =
        dutyService.getPilotActivityIdToDutyMap(activitiesForQuery);
    Map<Long, PilotCacheObject> activityIdToPilotStateMap =
        getActivityIdToPilotStateMap(activitiesForQuery);
    // A previous activity counts whether it is still planned or already in progress, because
    // either one can make the pilot late for the next start.
    List<String> possibleActivityStatusList = new ArrayList<>();
    possibleActivityStatusList.add(ActivityStatus.IN_PROGRESS.name());
    possibleActivityStatusList.add(ActivityStatus.PLANNED.name());
    Map<Long, PilotActivity> activityIdToPreviousActivityMap =
        activityService.getPilotActivitiesEndingAtNodeForDutyIds(
            activityIdToPilotDutyMap, possibleActivityStatusList, activityIdToPilotActivityMap);
    // Start plans are needed for the previous activities (their pilot role feeds the rest-time
    // calculation) and for the planned ones (their tracking id is used after deallocation).
    List<PilotActivity> activitiesToFetchPlan =
        new ArrayList<>(activityIdToPreviousActivityMap.values());
    activitiesToFetchPlan.addAll(pilotActivities);
    Map<Long, PilotActivityPlan> activityIdToStartPlanMap =
        activityPlanService.getActivityIdToStartPlanMapByActivities(activitiesToFetchPlan);
    // Shared by all breach checks and the not-reported duty step; a check that runs later
    // overwrites an earlier reason, while putIfAbsent in the duty step keeps a reason already set.
    Map<Long, String> activityIdToDeleteReason = new HashMap<>();

    // Convert to FIFO Logic - begins (only planned activities are checked)
    Map<Long, List<PilotActivity>> hubIdToActivityMap =
        pilotActivities.stream().collect(Collectors.groupingBy(PilotActivity::getStartNodeId));
    // Convert to FIFO Logic - ends

    Map<Long, PenaltyType> activityIdToPenaltyMap =
        getBreachedActivityIdsForTrackingLists(
            new ArrayList<>(trackingIdToPilotActivityMap.keySet()),
            breachedVNTIds,
            trackingIdToPilotActivityMap,
            activityIdToPilotDutyMap,
            activityIdToPilotStateMap,
            activityIdToDeleteReason,
            hubIdToActivityMap,
            activityIdToPreviousActivityMap,
            activityIdToStartPlanMap,
            startTime,
            nodeDtoToTrackingDtoMap);

    // A separate set is used so that adding the activities of deleted duties below does not change
    // the penalty map handed to applyPenalties.
    Set<Long> activityIdsToBeDeleted = new HashSet(activityIdToPenaltyMap.keySet());

    log.info("ACTIVITIES TO BE DELETED {}", activityIdsToBeDeleted.toString());

    List<PilotDuty> plannedDuties =
        dutyService.getDutiesByIdInAndStatusIn(
            dutyIds, Collections.singletonList(PilotDutyState.PLANNED));
    // 30 minutes ahead of the reference time
    List<PilotDuty> dutiesToBeDeleted =
        plannedDuties.stream()
            .filter(
                x ->
                    x.getExpectedReportTimestamp()
                        .plusHours(2)
                        .isBefore(startTime + 1800000L))
            .collect(Collectors.toList());

    List<Long> dutyIdsToBeDeleted =
        dutiesToBeDeleted.stream().map(PilotDuty::getId).collect(Collectors.toList());
    // Activities of the deleted duties join the deletion set even if no breach check flagged them,
    // and get NOT_REPORTED only when no other reason was recorded.
    List<PilotActivity> activitiesForDeletedDuties =
        activityService.getPilotActivitiesByDutyIdIn(dutyIdsToBeDeleted);
    List<PilotActivityPlan> activityPlansForDeletedDuties =
        activityPlanService.getStartTrackingIdsForActivityIds(
            activitiesForDeletedDuties.stream()
                .map(PilotActivity::getId)
                .collect(Collectors.toList()));
    activitiesForDeletedDuties.forEach(
        x -> {
          activityIdsToBeDeleted.add(x.getId());
          activityIdToDeleteReason.putIfAbsent(
              x.getId(), ActivityDeleteReason.NOT_REPORTED.name());
        });

    // Plans of these activities are added so each removed activity can be mapped back to its
    // tracking; putIfAbsent keeps plans already loaded.
    activityPlansForDeletedDuties.forEach(
        x -> {
          activityIdToStartPlanMap.putIfAbsent(x.getPilotActivityId(), x);
        });

    log.info("[BREACH] {}: Duties deleted during breach: {}", startTime, dutyIdsToBeDeleted.toString());
    // Duties are deleted before their activities are deallocated, and the deallocation call
    // returns the ids it actually removed.
    dutyService.deletePilotDuties(dutiesToBeDeleted, Constants.SYSTEM_USER, DutyDeletionReason.NOT_REPORTED);
    List<Long> removedActivityIds =
        pilotAllocationService.deallocateTheBreachedTrackings(
            new ArrayList<>(activityIdsToBeDeleted), activityIdToDeleteReason);

    // Only activities that were really removed free their tracking for re-matching.
    removedActivityIds.forEach(
        activityId -> {
          // A removed activity with no start plan in the map fails at getVehicleNodeTrackingId;
          // the error is logged and the loop moves on to the next activity.
          try {
            PilotActivityPlan startPlan = activityIdToStartPlanMap.get(activityId);
            Long trackingId = startPlan.getVehicleNodeTrackingId();
            // The contains check keeps a tracking id from appearing twice when several removed
            // activities share it or the breach checks already added it.
            if (!breachedVNTIds.contains(trackingId)) {
              breachedVNTIds.add(trackingId);
            }
          } catch (Exception e) {
            log.error("[BREACH] Error while fetching tracking id for deleted activity {}", activityId, e);
          }
        });

    // Penalties are decided from the penalty map, limited by removedActivityIds, and the deleted
    // duties are passed along, with SYSTEM_USER as the acting user.
    pilotPenaltyService.applyPenalties(
        activityIdToPenaltyMap, removedActivityIds, dutiesToBeDeleted, Constants.SYSTEM_USER, inputParams);
  }

  /**
   * Maps each activity id to its pilot's cached state. On a duplicate activity id the merge
   * function keeps the first pilot id. Pilots are fetched from the cache in one call, and an
   * activity whose pilot is missing from the result maps to null, which later checks treat as no
   * state.
   */
  private Map<Long, PilotCacheObject> getActivityIdToPilotStateMap(
      List<PilotActivity> activitiesList) {
    Map<Long, Long> activityIdToPilotIdMap =
        activitiesList.stream()
            .collect(Collectors.toMap(x -> x.getId(), x -> x.getPilotId(), (value1, value2) -> value1));

    Map<Long, PilotCacheObject> pilotIdToStatesMap =
        pilotPoolCacheService.get(new ArrayList(activityIdToPilotIdMap.values()), true);

    Map<Long, PilotCacheObject> activityIdToPilotStateMap = new HashMap<>();

    activityIdToPilotIdMap.forEach(
        (activityId, pilotId) -> {
          activityIdToPilotStateMap.put(activityId, pilotIdToStatesMap.get(pilotId));
        });

    return activityIdToPilotStateMap;
  }

  /**
   * Returns a map keyed by tracking id holding the matched trips, an empty map when the run fails,
   * or null when another run already holds the running flag, so callers must handle null
   * separately from empty.
   */
  @Override
  public Map<Long, PilotManagementTripDto>
      allocatePilots(PilotAutoAllocationParamsDto inputParams) {

    // Read before the lock and passed to autoAllocateAllPilots to choose whether dry runs can be
    // created without a vehicle.
    Boolean createDryRunWithoutVehicle = primePropertyService.getValueOrDefault(
        PrimePropertyName.ENABLE_PILOT_DRY_RUN_WITHOUT_VEHICLE, false, Boolean.class);

    // The synchronized block makes the flag check-and-set atomic only for callers sharing this
    // bean instance; other processes rely on the stored property alone.
    synchronized (this) {
      Boolean isAllocationRunning = primePropertyService.getValueOrDefault(
          PrimePropertyName.AUTO_ALLOCATION_RUNNING, false, Boolean.class);
      if (isAllocationRunning) {
        return null;
      }
      // The flag is raised right after the check, before the inputs are fetched. It is cleared
      // after the try block, so a thrown exception still releases it.
      primePropertyService.setBoolean(PrimePropertyName.AUTO_ALLOCATION_RUNNING, true);
    }

    // Initialised here so that a failure inside the try still returns an empty map rather than
    // null.
    Map<Long, PilotManagementTripDto> trackingIdMatchListMap = new HashMap<>();
    try {
      // Without a node list the matching does not run hub by hub; the node list is also handed to
      // filterTheTrackings.
      boolean runHubWise = true;
      if (org.springframework.util.CollectionUtils.isEmpty(
          inputParams.getNodeList())) {
        runHubWise = false;
      }

      // fetch input for allocation
      // 1. Get all the trackings from DB which needs matching
      // 2. Filter the trackings
      // 3. Convert the filtered trackings into demand pool and supply pool
      // 4. Matching will be done on the demand and supply pool as input.
      // 5. Returned trackings are used.
      log.info(inputParams.getLogMarker() + " AUTO ALLOCATION : fetching all trackings " + new Date());
      List<CustomVehicleNodeTrackingDto> trackings =
          allocationVehicleService.getInitialInputTrackings(inputParams.getReferenceTime(), inputParams.getCloseWindow());

      log.info(inputParams.getLogMarker() + " AUTO ALLOCATION : fetched all trackings size {}", trackings.size());
      printTrackingIds(inputParams.getLogMarker() + " AUTO ALLOCATION : ALL TRACKINGS", trackings);

      /*
       * Remove trackings without an ETA or ETD.
       */
      List<CustomVehicleNodeTrackingDto> list = new ArrayList<>();
      // Trackings missing an ETA or ETD are dropped because the later steps read the ETD directly,
      // in the demand-window filter and in the first-ETD grouping.
      for (CustomVehicleNodeTrackingDto tracking : trackings) {
        if (tracking.getCurrentTrackingDto().getEta() == null
            || tracking.getCurrentTrackingDto().getEtd() == null) {
          continue;
        }
        list.add(tracking);
      }
      trackings = list;

      // Filled by filterTheTrackings with the trackings it rejects, then passed to the matching
      // step.
      Map<Long, UnallocatedTrackingsLog> trackingIdUnallocatedTrackingMap =
          new HashMap<>();
      Map<String, Vehicle> vehicleMap = allocationVehicleService.getVehicleNumberVehicleMap();
      List<CustomVehicleNodeTrackingDto> filteredTrackings = allocationVehicleService
              .filterTheTrackings(trackings, inputParams.getSimulation(), trackingIdUnallocatedTrackingMap,
                      inputParams.getNodeList(), vehicleMap);

      // distribute trackings in allocated and unallocated
      Map<String, List<DoubleDriverPair>> doubleDriverPairMap =
          doubleDriverService.getDoubleDriverPairMap();

      // get only that tracking lists which need to be matched
      List<CustomVehicleNodeTrackingDto> allocatedTrackings = new ArrayList<>();
      List<CustomVehicleNodeTrackingDto> unAllocatedTrackings = new ArrayList<>();

      // Fills allocatedTrackings and unAllocatedTrackings in place from the filtered list, using
      // the double-driver pairs and vehicle map.
      allocationVehicleService
              .splitIntoAllocatedAndUnallocated(filteredTrackings, allocatedTrackings, unAllocatedTrackings,
                      doubleDriverPairMap, vehicleMap);

      unAllocatedTrackings = allocationVehicleService.sortTrackings(unAllocatedTrackings);

      // Source node to destination node to the earliest-ETD unallocated tracking; the breach
      // engine receives it and passes it down into each tracking check.
      Map<NodeDto, Map<NodeDto, CustomVehicleNodeTrackingDto>> nodeDtoToTrackingDtoMap =
              convertVntDtosToSNodeToDNodeFirstETDTrackingMapMap(unAllocatedTrackings);

      /* Pilot Management changes begin */
      List<Long> breachedVNTIds = new ArrayList<>();
      // In simulation the breach pass is skipped, so breachedVNTIds stays empty and no allocated
      // tracking is returned to demand.
      if (!inputParams.getSimulation()) {
        log.info(inputParams.getLogMarker() + " BREACH ENGINE begin");
        breachEngine(inputParams.getReferenceTime().getMillis(), breachedVNTIds, nodeDtoToTrackingDtoMap, inputParams);
        log.info(inputParams.getLogMarker() + " BREACH ENGINE ends");
      }

      //breach the trackings where any missed-breach of trips of allocated pilots has happened.
      unAllocatedTrackings.addAll(allocatedTrackings.stream()
              .filter(x -> breachedVNTIds.contains(x.getCurrentTrackingDto().getId()))
              .collect(Collectors.toList()));

      /* Pilot Management changes end */

      // get already allocated pilot lists from this tracking
      Map<Long, List<BasicPilotInfoDTO>> trackingIdPilotsMap = new HashMap<>();
      // Allocated trackings are kept in the allocated pool only when the outgoing-pilot lookup
      // returns at least one pilot for them.
      populateTrackingIdPilotMap(allocatedTrackings, trackingIdPilotsMap);
      allocatedTrackings = allocatedTrackings.stream().filter(
              x->!CollectionUtils.isEmpty(trackingIdPilotsMap.get(x.getCurrentTrackingDto().getId()))
      ).collect(Collectors.toList());

      // totalTrackings holds only the unallocated trackings plus the breached ones; the allocated
      // trackings are handed over separately as allocatedPool.
      List<CustomVehicleNodeTrackingDto> totalTrackings = new ArrayList<>();
      totalTrackings.addAll(unAllocatedTrackings);
      // filter again to keep only 6 hour demand window
      List<CustomVehicleNodeTrackingDto> demandPoolInputTrackings =
          totalTrackings.stream()
              .filter(
                  x ->
                      x.getCurrentTrackingDto()
                          .getEtd()
                          .isBefore(DateTime.now().plus(21600000L)))
              .collect(Collectors.toList());
      // These ids are collected only to log the final demand count.
      List<Long> trackingIds = new ArrayList<>();
      demandPoolInputTrackings.forEach(
          customVehicleNodeTrackingDto -> {
            trackingIds.add(customVehicleNodeTrackingDto.getCurrentTrackingDto().getId());
          });
      log.info(inputParams.getLogMarker() + " AUTO ALLOCATION : final demand trackings count {}", trackingIds.size());

      // Demand and allocated pools share the same source-node to destination-node layout, as built
      // by getTrackingPoolMap.
      Map<NodeDto, Map<NodeDto, List<CustomVehicleNodeTrackingDto>>> demandPool =
          pilotAllocationService.getTrackingPoolMap(demandPoolInputTrackings);

      Map<NodeDto, Map<NodeDto, List<CustomVehicleNodeTrackingDto>>> allocatedPool =
          pilotAllocationService.getTrackingPoolMap(allocatedTrackings);

      // Intermediate pitstop sequences of the already allocated routes, keyed by tracking id, for
      // use by the matching step.
      Map<Long, List<NodeDto>> routeSequenceMap = getVntIdToRouteSequenceMap(allocatedTrackings);

      List<PilotCacheObject> eligiblePilotStates =
          pilotAllocationService.getPilotStatesForSupplyPool(inputParams.getCloseWindow());

      List<PilotStateDTO> eligiblePilotStateDTOList = new ArrayList<>();
      List<PilotStateDTO> eligibleDryPilotStateDTOList = new ArrayList<>();
      Map<Long, AutoAllocationDto> pilotToInMemoryStateMap = new HashMap<>();
      Map<Long, AutoAllocationDto> dryRunAutoAssignedPilotMap = new HashMap<>();

      // Splits the eligible pilots into the regular in-memory state map and the dry-run
      // auto-assigned map; each map then yields its own PilotStateDTO list below.
      pilotAllocationService.populatePilotToInMemoryStateMap(eligiblePilotStates,
          pilotToInMemoryStateMap, dryRunAutoAssignedPilotMap);
      // PopulatePilotStateDTOList method is used to generate a list of PilotState which is used as
      // input to pool Generation.
      populatePilotStateDTOList(pilotToInMemoryStateMap, eligiblePilotStates,
          eligiblePilotStateDTOList, inputParams.getReferenceTime());

      // Both calls walk the same eligible states, and each one keeps only the pilots present in
      // the map it is given.
      populatePilotStateDTOList(dryRunAutoAssignedPilotMap, eligiblePilotStates,
          eligibleDryPilotStateDTOList, inputParams.getReferenceTime());

      // The supply pool is built from regular pilots only; dry-run pilots are merged in next as
      // away dry pilots of the hub where their allocation ends.
      Map<NodeDto, HomeAwayList> supplyPool =
          simulatorPilotService.getInputPilotMap(eligiblePilotStateDTOList);

      updateSupplyPoolIncludeDryRunPilots(eligibleDryPilotStateDTOList, supplyPool);

      asyncLazyService.printBeforeStatsForAutoAllocation(demandPool, supplyPool, inputParams);
      // Returns the matches keyed by tracking id; many of the structures built above are passed in
      // and may be updated by the matching step.
      trackingIdMatchListMap =
          pilotAllocationService.autoAllocateAllPilots(demandPoolInputTrackings, demandPool,
              supplyPool, runHubWise, trackingIdPilotsMap, pilotToInMemoryStateMap,
              trackingIdUnallocatedTrackingMap, createDryRunWithoutVehicle, allocatedPool,
              doubleDriverPairMap, vehicleMap, routeSequenceMap, inputParams, totalTrackings, eligiblePilotStates);

      asyncLazyService.printAfterStatsForAutoAllocation(trackingIdMatchListMap, totalTrackings, supplyPool, inputParams);

    } catch (Exception e) {
      log.error(inputParams.getLogMarker() + " AUTO ALLOCATION : ERROR !!!", e);
    }
    primePropertyService.setBoolean(PrimePropertyName.AUTO_ALLOCATION_RUNNING, false);
    return trackingIdMatchListMap;
  }

  /**
   * Groups dry-run pilots by the node where their current allocation ends, then records each one
   * under that hub's awayDryPilots, keyed by the pilot's parent node. For example, pilots p1 (home
   * B) and p2 (home C), both allocated till hub A, give supplyPool[A].awayDryPilots = {B: [p1], C:
   * [p2]}. A hub missing from the pool gets a new HomeAwayList.
   */
  @Override
  public void updateSupplyPoolIncludeDryRunPilots(List<PilotStateDTO> eligibleDryPilotStateDTOList,
      Map<NodeDto, HomeAwayList> supplyPool) {
    Map<NodeDto, List<PilotStateDTO>> allocatedTillHubPilotMap = new HashMap<>();
    for(PilotStateDTO pilot : eligibleDryPilotStateDTOList) {
      // Add dry run pilots to supply pool. Dry run pilots have allocated till nodes.
      // That will determine in which node they will be available.
      NodeDto nodeDto = pilot.getAllocatedTillNode();
      ListConversionUtils.addToListForKeyInMap(allocatedTillHubPilotMap, nodeDto, pilot);
    }
    for(Map.Entry<NodeDto, List<PilotStateDTO>> entry : allocatedTillHubPilotMap.entrySet()) {
      Map<NodeDto, List<PilotStateDTO>> awayDryPilots;
      // The hub's existing away-dry map is reused so pilots added in earlier runs of this method
      // for the same hub are kept alongside the new ones.
      if(supplyPool.get(entry.getKey()) != null) {
        awayDryPilots = supplyPool.get(entry.getKey()).getAwayDryPilots();
        if(awayDryPilots == null) {
          awayDryPilots = new HashMap<>();
        }
      }
      else {
        awayDryPilots = new HashMap<>();
        log.info("Supply pool is null for hub {}", entry.getKey());
      }
      // The same awayDryPilots map is set and the entry is put again for each pilot; repeating
      // this has no further effect after the first pilot.
      for(PilotStateDTO pilotState : entry.getValue()) {
        ListConversionUtils.addToListForKeyInMap(awayDryPilots, pilotState.getParentNode(), pilotState);
        HomeAwayList homeAwayList;
        if(supplyPool.get(entry.getKey()) == null) {
          homeAwayList = new HomeAwayList();
        }
        else {
          homeAwayList = supplyPool.get(entry.getKey());
        }
        homeAwayList.setAwayDryPilots(awayDryPilots);
        supplyPool.put(entry.getKey(), homeAwayList);
      }
    }
  }

  /**
   * Builds, for already allocated trackings, the list of intermediate pitstops on the route. Plans
   * at stop sequence 0 identify the activities, dry-run activities are skipped, and each remaining
   * activity's full plan list is loaded. For sequences 0 (hub H1), 1 (pitstop P1), 2 (pitstop P2)
   * and 3 as the max (hub H2), the result is [P1, P2].
   */
  private Map<Long, List<NodeDto>> getVntIdToRouteSequenceMap(
      List<CustomVehicleNodeTrackingDto> allocatedTrackings) {
    List<Long> allocatedTrackingIds =
        allocatedTrackings.stream().map(x -> x.getCurrentTrackingDto().getId()).collect(Collectors.toList());
    List<PilotActivityPlan> activityPlans =
        activityPlanService.getActivityPlansForTrackingIdListAndStopSeq0(allocatedTrackingIds);
    List<Long> nonDryRunActivities = activityPlans.stream().filter(x -> !x.getPilotRole().equals(
        PilotRole.DRY_RUN)).map(PilotActivityPlan::getPilotActivityId).collect(Collectors.toList());
    Map<Long, List<PilotActivityPlan>> activityPlanMap =
        activityPlanService.getActivityIdToPlanMap(nonDryRunActivities, false);
    Map<Long, List<NodeDto>> routeSequenceMap = new HashMap<>();
    for (Long activityId: activityPlanMap.keySet()) {
      List<PilotActivityPlan> plans = activityPlanMap.get(activityId);
      // The first and last stops are always excluded, and only PITSTOP nodes are kept, in the
      // order the plan list was returned.
      List<NodeDto> routeSequence = plans.stream()
          .filter(x -> x.getNodeSequence() != 0 &&
              !x.getNodeSequence().equals(
                  x.getMaxSequence()) &&
              x.getNodeType().equals(NodeType.PITSTOP))
          .map(x -> new NodeDto(x.getNodeId(),
              x.getNodeType())).collect(Collectors.toList());

      // A route with no intermediate pitstop adds no entry; when two activities share a tracking,
      // putIfAbsent keeps the first one processed.
      if (!CollectionUtils.isEmpty(routeSequence)) {
        Long vntId = plans.get(0).getVehicleNodeTrackingId();
        routeSequenceMap.putIfAbsent(vntId, routeSequence);
      }
    }
    return routeSequenceMap;
  }

  /**
   * Appends one PilotStateDTO to pilotStateDTOList for each cached pilot that has an entry in
   * pilotToInMemoryStateMap; pilots without an entry are skipped. Leaves ending after the
   * reference time are fetched in one call for all pilots, and a pilot with none gets null leaves.
   */
  @Override
  public void populatePilotStateDTOList(Map<Long, AutoAllocationDto> pilotToInMemoryStateMap, List<PilotCacheObject> pilotStates,
                                                  List<PilotStateDTO> pilotStateDTOList, DateTime referenceTime) {
    List<Long> pilotIds = pilotStates.stream().map(PilotCacheObject::getPilotId).collect(Collectors.toList());
    Map<Long, List<PilotLeave>> pilotLeaves = leaveService.getPilotLeavesEndTimeMoreThan(pilotIds, referenceTime);
    for (PilotCacheObject currPilot : pilotStates) {
      AutoAllocationDto autoAllocationDto = pilotToInMemoryStateMap.get(currPilot.getPilotId());
      if(autoAllocationDto == null) {
        continue;
      }
      PilotStateDTO pilotStateDTO = new PilotStateDTO();
      pilotStateDTO.setId(currPilot.getPilotId());
      // The allocated-till time and node come from the in-memory allocation state, while the home
      // node and pilot state come from the cache object.
      pilotStateDTO.setAllocatedTillTime(new DateTime(autoAllocationDto.getAllocatedTillTime()));
      pilotStateDTO.setAllocatedTillNode(autoAllocationDto.getAllocatedTillNode());
      pilotStateDTO.setParentNode(currPilot.getHomeNode());
      pilotStateDTO.setPilotState(currPilot.getPilotState());
      pilotStateDTO.setLeaves(pilotLeaves.get(currPilot.getPilotId()));
      pilotStateDTOList.add(pilotStateDTO);
    }
  }


  /**
   * Fills trackingIdPilotsMap from the outgoing-pilot lookup of the allocated trackings; if two
   * lookup rows share a tracking id, put keeps the later row's pilots.
   */
  private void populateTrackingIdPilotMap(
      List<CustomVehicleNodeTrackingDto> allocatedTrackings,
      Map<Long, List<BasicPilotInfoDTO>> trackingIdPilotsMap) {
    List<Long> allocatedTrackingIds = new ArrayList<>();
    allocatedTrackings.forEach(
        customVehicleNodeTrackingDto -> {
          allocatedTrackingIds.add(customVehicleNodeTrackingDto.getCurrentTrackingDto().getId());
        });
    List<PilotLookupDto> pilotLookupDtoList =
        activityPlanService.lookupOutgoingPilots(allocatedTrackingIds);
    if (!CollectionUtils.isEmpty(pilotLookupDtoList)) {
      pilotLookupDtoList.forEach(
          pilotLookupDto -> {
            List list = trackingIdPilotsMap.put(pilotLookupDto.getVehicleNodeTrackingId(),
                pilotLookupDto.getAssociatedPilots());

          });
    }
    log.info("AUTO-ALLOCATION: trackingId pilotList DB Map");
    for (Map.Entry<Long, List<BasicPilotInfoDTO>> entry : trackingIdPilotsMap.entrySet()) {
      List<BasicPilotInfoDTO> listPilots = new ArrayList<>();
      listPilots = entry.getValue();
      List<Long> pilotIds = new ArrayList<>();
      listPilots.forEach(
          basicPilotInfoDTO -> {
            pilotIds.add(basicPilotInfoDTO.getId());
          });
    }
  }

  /**
   * Logs the current tracking id of each tracking under the given label.
   */
  private void printTrackingIds(
      String label, List<CustomVehicleNodeTrackingDto> trackings) {
    List<Long> ids = new ArrayList<>();
    for (CustomVehicleNodeTrackingDto dto: trackings) {
      ids.add(dto.getCurrentTrackingDto().getId());
    }

    printTrackingIdsFromList(label, ids);
  }

  private void printTrackingIdsFromList(String label, List<Long> trackings) {
    log.info("{} : {}", label, trackings.toString());
  }

  /**
   *
   * @param unAllocatedTrackings - list of unallocated trackings
   * @return map with key as source hub dto and the value as another map
   * with key as destination hub dto and value as earliest pickable tracking
   */
  private Map<NodeDto, Map<NodeDto, CustomVehicleNodeTrackingDto>> convertVntDtosToSNodeToDNodeFirstETDTrackingMapMap(List<CustomVehicleNodeTrackingDto> unAllocatedTrackings) {
    // Trackings are grouped by current node and then by next node, so each source-destination pair
    // keeps a single tracking.
    Map<NodeDto, List<CustomVehicleNodeTrackingDto>> sourceNodeToVntList =
            unAllocatedTrackings.stream().collect(Collectors.groupingBy(x -> x.getCurrentTrackingDto().getNode()));

    Map<NodeDto, Map<NodeDto, CustomVehicleNodeTrackingDto>> retVal = new HashMap<>();
    sourceNodeToVntList.forEach((node, vntDtoList) -> {
      Map<NodeDto, List<CustomVehicleNodeTrackingDto>> destinationNodeToVntList =
              vntDtoList.stream().collect(Collectors.groupingBy(x -> x.getNextTrackingDto().getNode()));

      // The earliest ETD wins; on equal ETDs min keeps the first tracking met. For example, ETDs
      // 10:30 and 09:45 on one pair keep the 09:45 tracking. groupingBy never produces an empty
      // list, so orElse is not reached.
      Map<NodeDto, CustomVehicleNodeTrackingDto> dNodeToMinEtdVnt = destinationNodeToVntList.entrySet().stream()
              .collect(Collectors.toMap(Map.Entry::getKey,
                      e -> e.getValue().stream()
                              .min(Comparator
                                      .comparingLong(x -> x.getCurrentTrackingDto().getEtd().getMillis()))
                              .orElse(e.getValue().get(0))));

      retVal.put(node, dNodeToMinEtdVnt);
    });

    return retVal;
  }

  /**
   * Decides which planned activities of one tracking are breached and records the penalty and
   * delete reason for each. It returns null for an empty or null input, which the caller treats as
   * no breach. An activity is checked only if it was created by the system, does not start at a
   * client warehouse, and holds no assets. Time checks use the wall clock, while referenceTime is
   * only logged.
   */
  @Override
  public Map<Long, PenaltyType> getBreachedActivityIdsTracking(
      List<PilotActivity> allPilotActivities,
      Map<Long, PilotDuty> activityIdToPilotDutyMap,
      Map<Long, PilotCacheObject> activityIdToPilotStateMap,
      Map<Long, String> activityIdToDeleteReason,
      Map<Long, List<PilotActivity>> hubIdToActivityMap,
      Map<Long, PilotActivity> activityIdToPreviousActivityMap,
      Map<Long, PilotActivityPlan> activityIdToStartPlanMap,
      Long referenceTime,
      Map<NodeDto, Map<NodeDto, CustomVehicleNodeTrackingDto>> nodeDtoToTrackingDtoMap) {
    // currTime is taken once, so every activity of this tracking is judged against the same
    // instant.
    DateTime currTime = new DateTime();
    List<PilotActivity> pilotActivities = new ArrayList<>();

    if (CollectionUtils.isEmpty(allPilotActivities)) {
      return null;
    }

    allPilotActivities.forEach(
        pilotActivity -> {
          if (pilotActivity.getActivityStatus().equals(ActivityStatus.PLANNED)) {
            pilotActivities.add(pilotActivity);
          }
        });

    Map<Long, PenaltyType> retVal = new HashMap<>();
    pilotActivities.forEach(
        pilotActivity -> {
          if (isActivityValidForDelete(pilotActivity, Boolean.FALSE)
              && vehicleAssetHandoverService
                  .hasAssets(pilotActivity, null, Constants.SYSTEM_USER)
                  .equals(ActivityAssetStatus.NO_ASSETS)) {

            PilotDuty pilotDuty = activityIdToPilotDutyMap.get(pilotActivity.getId());

            // Activities inside the matching-freeze window are judged on reporting and
            // confirmation; those further out are judged on confirmation, vehicle delay and FIFO
            // order.
            if (isActivityStartingRecently(pilotActivity)) {
              if (pilotDuty.getDutyState() == PilotDutyState.PLANNED) {
                if (pilotDuty.getIsConfirmed()) {
                  // 5 minutes grace after the expected report time
                  if (currTime.getMillis()
                      > (pilotDuty.getExpectedReportTimestamp().getMillis() + 300000L)) {
                    log.info(
                        "[AUTO_ALLOCATION] Timestamp: {}, [BREACH_ENGINE] Activity Id: {}, Start node: {}, Pilot id: {}, Breach Reason: {}",
                        referenceTime,
                        pilotActivity.getId(),
                        pilotActivity.getStartNodeId().toString(),
                        pilotActivity.getPilotId(),
                        ActivityDeleteReason.REPORTING_MISSED.name());
                    retVal.put(pilotActivity.getId(), PenaltyType.REPORTING_MISSED);
                    activityIdToDeleteReason.put(pilotActivity.getId(), ActivityDeleteReason.REPORTING_MISSED.name());
                  }
                } else {
                  // 1 hour grace to confirm the duty
                  if (currTime.getMillis()
                      > (pilotDuty.getCreatedTimestamp().getMillis() + Constants.MILLIS_IN_HOUR)) {
                    log.info(
                        "[AUTO_ALLOCATION] Timestamp: {}, [BREACH_ENGINE] Activity Id: {}, Start node: {}, Pilot id: {}, Breach Reason: {}",
                        referenceTime,
                        pilotActivity.getId(),
                        pilotActivity.getStartNodeId().toString(),
                        pilotActivity.getPilotId(),
                        ActivityDeleteReason.PILOT_DID_NOT_CONFIRM.name());
                    retVal.put(pilotActivity.getId(), PenaltyType.NOT_CONFIRMED);
                    activityIdToDeleteReason.put(pilotActivity.getId(), ActivityDeleteReason.PILOT_DID_NOT_CONFIRM.name());
                  }
                }
              } else if (pilotDuty.getDutyState() == PilotDutyState.IN_PROGRESS) {
                PilotCacheObject pilotStates = activityIdToPilotStateMap.get(pilotActivity.getId());
                PilotActivity previousActivity =
                    activityIdToPreviousActivityMap.get(pilotActivity.getId());

                boolean isPilotLateDueToDelayInVehicle =
                    checkForPilotArrivingLateDueToDelayInVehicle(
                        pilotActivity, previousActivity, pilotStates, activityIdToStartPlanMap);

                if (isPilotLateDueToDelayInVehicle) {
                  log.info(
                      "[AUTO_ALLOCATION] Timestamp: {}, [BREACH_ENGINE] Activity Id: {}, Start node: {}, Pilot id: {}, Breach Reason: {}",
                      referenceTime,
                      pilotActivity.getId(),
                      pilotActivity.getStartNodeId().toString(),
                      pilotActivity.getPilotId(),
                      ActivityDeleteReason.PILOT_ARRIVING_LATE_NEAR_WINDOW.name());
                  // A late arrival caused by the previous trip still removes the activity, but
                  // with NO_PENALTY for the pilot.
                  retVal.put(pilotActivity.getId(), PenaltyType.NO_PENALTY);
                  activityIdToDeleteReason.put(pilotActivity.getId(), ActivityDeleteReason.PILOT_ARRIVING_LATE_NEAR_WINDOW.name());
                }
              }
            } else {
              if (pilotDuty.getDutyState() == PilotDutyState.PLANNED) {
                if (!pilotDuty.getIsConfirmed()
                    && currTime.getMillis()
                        > (pilotDuty.getCreatedTimestamp().getMillis() + Constants.MILLIS_IN_HOUR)) {
                  log.info(
                      "[AUTO_ALLOCATION] Timestamp: {}, [BREACH_ENGINE] Activity Id: {}, Start node: {}, Pilot id: {}, Breach Reason: {}",
                      referenceTime,
                      pilotActivity.getId(),
                      pilotActivity.getStartNodeId().toString(),
                      pilotActivity.getPilotId(),
                      ActivityDeleteReason.PILOT_DID_NOT_CONFIRM.name());
                  retVal.put(pilotActivity.getId(), PenaltyType.NOT_CONFIRMED);
                  activityIdToDeleteReason.put(pilotActivity.getId(), ActivityDeleteReason.PILOT_DID_NOT_CONFIRM.name());
                  // Returning from the lambda moves on to the next activity, so an unconfirmed
                  // activity skips the FIFO check below.
                  return;
                }
              } else if (pilotDuty.getDutyState() == PilotDutyState.IN_PROGRESS) {
                PilotCacheObject pilotStates = activityIdToPilotStateMap.get(pilotActivity.getId());
                PilotActivity previousActivity =
                    activityIdToPreviousActivityMap.get(pilotActivity.getId());

                boolean isPilotLateDueToDelayInVehicle =
                    checkForPilotArrivingLateDueToDelayInVehicle(
                        pilotActivity, previousActivity, pilotStates, activityIdToStartPlanMap);

                if (isPilotLateDueToDelayInVehicle) {
                  log.info(
                      "[AUTO_ALLOCATION] Timestamp: {}, [BREACH_ENGINE] Activity Id: {}, Start node : {},Pilot id: {}, Breach Reason : {}",
                      referenceTime,
                      pilotActivity.getId(),
                      pilotActivity.getStartNodeId().toString(),
                      pilotActivity.getPilotId(),
                      ActivityDeleteReason.PILOT_ARRIVING_LATE_NEAR_WINDOW.name());
                  retVal.put(pilotActivity.getId(), PenaltyType.NO_PENALTY);
                  // The log line names PILOT_ARRIVING_LATE_NEAR_WINDOW, while the reason stored
                  // for this far-window branch is PILOT_ARRIVING_LATE_FAR_WINDOW.
                  activityIdToDeleteReason.put(pilotActivity.getId(), ActivityDeleteReason.PILOT_ARRIVING_LATE_FAR_WINDOW.name());
                }
              }

              // start time moved by more than 20 minutes since creation
              if (Math.abs(
                      pilotActivity.getExpectedStartTimeAtCreation().getMillis()
                          - pilotActivity.getExpectedStartTimestamp().getMillis())
                  > 1200000L) {
                populateFifoAlterLists(
                    hubIdToActivityMap.get(pilotActivity.getStartNodeId()),
                    retVal,
                    activityIdToDeleteReason,
                    pilotActivity,
                    activityIdToPilotStateMap,
                    referenceTime);
              }
            }
          }
        });

    return retVal;
  }

  /**
   * Reports whether the pilot cannot be ready in time, by comparing the pilot's next-available
   * time after the previous activity with this activity's expected start plus 30 minutes. It
   * returns false when no cached state exists or when the previous activity or its start plan is
   * missing.
   */
  private boolean checkForPilotArrivingLateDueToDelayInVehicle(
      PilotActivity pilotActivity,
      PilotActivity previousActivity,
      PilotCacheObject pilotStates,
      Map<Long, PilotActivityPlan> activityIdToStartPlanMap) {
    // A pilot already waiting at this activity's start node cannot be delayed by an earlier trip.
    if (pilotStates != null
        && pilotStates.getPilotState().equals(PilotState.WAITING_AT_NODE)
        && pilotStates.getCurrentNodeDto().equals(pilotActivity.getStartNode())) {
      // pilot is already waiting at the start node, so no risk that he'll arrive
      // later
      return false;
    }

    // The previous activity's start plan is needed because its pilot role is an input to the
    // rest-time calculation.
    if (previousActivity != null
        && pilotStates != null
        && (previousActivity.getActivityStatus().equals(ActivityStatus.PLANNED)
            || previousActivity.getActivityStatus().equals(ActivityStatus.IN_PROGRESS))
        && activityIdToStartPlanMap.get(previousActivity.getId()) != null) {
      PilotActivityPlan firstPlan = activityIdToStartPlanMap.get(previousActivity.getId());
      // The rest value is in milliseconds and is passed to DateTime.plus(long). Example: previous
      // completion 10:00 plus 7200000 ms gives 12:00; a start of 11:20 plus 30 min is 11:50, which
      // is before 12:00, so the result is true. A start of 11:40 gives 12:10, so the result is
      // false.
      Long restMillis =
          pilotRestService.getRestTimeForAwayPilotAux(
              previousActivity.getExpectedStartTimestamp(),
              previousActivity.getExpectedCompletionTimestamp(),
              firstPlan.getPilotRole(),
              previousActivity.getStartNode(),
              previousActivity.getEndNode());

      // Logs the next-available time, that is the previous expected completion plus rest, in epoch
      // milliseconds.
      log.info(
          "[BREACH] NAT of pilot {} is {}",
          pilotStates.getPilotId(),
          previousActivity.getExpectedCompletionTimestamp().plus(restMillis).getMillis());

      // 30 minutes grace after the expected start
      if (previousActivity
          .getExpectedCompletionTimestamp()
          .plus(restMillis)
          .isAfter(pilotActivity.getExpectedStartTimestamp().plus(1800000L))) {
        return true;
      }
    }

    return false;
  }

  /**
   * Handles an activity whose expected start has shifted from its creation-time value. Other
   * activities at the same start hub whose start falls strictly inside the shift window are marked
   * FIFO_ALTERED with NO_PENALTY. When any are marked, the causal activity is marked as well.
   */
  private void populateFifoAlterLists(
      List<PilotActivity> pilotActivitiesForHub,
      Map<Long, PenaltyType> retVal,
      Map<Long, String> activityIdToDeleteReason,
      PilotActivity pilotActivity,
      Map<Long, PilotCacheObject> activityIdToPilotStateMap,
      Long referenceTime) {
    DateTime startWindow = null;
    DateTime endWindow = null;
    ActivityDeleteReason natAlterType = null;

    // Moving earlier gives VEHICLE_EARLY and moving later gives VEHICLE_LATE; for example, a
    // creation-time start of 10:00 now expected at 10:30 gives VEHICLE_LATE with the window
    // running from 10:00 to 10:30.
    if (pilotActivity
        .getExpectedStartTimeAtCreation()
        .isAfter(pilotActivity.getExpectedStartTimestamp())) {
      startWindow = pilotActivity.getExpectedStartTimestamp();
      endWindow = pilotActivity.getExpectedStartTimeAtCreation();
      natAlterType = ActivityDeleteReason.VEHICLE_EARLY;
    } else {
      endWindow = pilotActivity.getExpectedStartTimestamp();
      startWindow = pilotActivity.getExpectedStartTimeAtCreation();
      natAlterType = ActivityDeleteReason.VEHICLE_LATE;
    }

    // A one-element array serves as the counter because the lambda below can only capture
    // effectively final locals; the three final copies that follow exist for the same reason.
    Integer[] count = {0};

    DateTime finalStartWindow = startWindow;
    DateTime finalEndWindow = endWindow;
    ActivityDeleteReason finalNatAlterType = natAlterType;

    // The pilot's home node is rebuilt with type PITSTOP, whatever type the cached home node has.
    // A causal activity whose pilot has no cached state is skipped.
    PilotCacheObject causalPilotState = activityIdToPilotStateMap.get(pilotActivity.getId());
    if (causalPilotState == null) {
      return;
    }
    NodeDto parentNode =
        new NodeDto(
            causalPilotState.getHomeNode().getNodeId(),
            NodeType.PITSTOP);
    // The bounds are strict, so the causal activity, whose current start is one of the bounds, is
    // never marked as its own candidate.
    pilotActivitiesForHub.stream()
        .filter(
            x ->
                x.getExpectedStartTimestamp().isAfter(finalStartWindow)
                    && x.getExpectedStartTimestamp().isBefore(finalEndWindow)
                    && (pilotActivity.getStartNode().equals(parentNode)
                        || x.getEndNode().equals(parentNode)))
        .forEach(
            y -> {
              // A candidate must also be system-created, not start at a client warehouse, be
              // outside the freeze window, hold no assets, and have an ETD that was not calculated
              // from the current time.
              if (isActivityValidForDelete(y, Boolean.FALSE)
                  && !isActivityStartingRecently(y)
                  && vehicleAssetHandoverService
                          .hasAssets(y, null, Constants.SYSTEM_USER)
                      == ActivityAssetStatus.NO_ASSETS
                  && !y.getIsETDCalculatedFromCurrentTime()) {
                log.info(
                    "[AUTO_ALLOCATION] Timestamp: {}, [BREACH_ENGINE] Activity Id: {}, Start node: {}, Pilot id: {}, Breach Reason: {}, Fifo Altered Activity: {}",
                    referenceTime,
                    pilotActivity.getId(),
                    pilotActivity.getStartNodeId().toString(),
                    pilotActivity.getPilotId(),
                    ActivityDeleteReason.FIFO_ALTERED.name(),
                    y.getId());
                count[0] = count[0] + 1;
                retVal.put(y.getId(), PenaltyType.NO_PENALTY);
                // The reason packs the FIFO type, the shift direction, the causal vehicle number
                // and the causal activity id joined by "|", for example
                // FIFO_ALTERED|VEHICLE_LATE|<vehicle>|CausalActivityId: 42.
                activityIdToDeleteReason.put(y.getId(), ActivityDeleteReason.FIFO_ALTERED.name() + "|"
                        + finalNatAlterType.name() + "|" + pilotActivity.getVehicleNumber() + "|" +
                        "CausalActivityId: "+ pilotActivity.getId());
              }
            });

    // The causal activity is removed only when it displaced at least one other activity, and its
    // reason leaves out the causal id.
    if (count[0] > 0) {
      retVal.put(pilotActivity.getId(), PenaltyType.NO_PENALTY);
      activityIdToDeleteReason.put(pilotActivity.getId(),
              ActivityDeleteReason.FIFO_ALTERED.name() + "|" + finalNatAlterType.name()
                      + "|" + pilotActivity.getVehicleNumber());
    }
  }

  /**
   * Returns false for manually created activities, and for activities starting at a client
   * warehouse unless deleteCwhActivity is true; every breach check in this class passes false.
   */
  @Override
  public boolean isActivityValidForDelete(PilotActivity pilotActivity, Boolean deleteCwhActivity) {
    if (isActivityManuallyCreated(pilotActivity)
        || (!deleteCwhActivity && pilotActivity.getStartNodeType().equals(NodeType.CLIENT_WAREHOUSE))) {
      return false;
    }

    return true;
  }

  /**
   * Returns true when the time left until the expected start is at most the freeze delta for this
   * activity; a start already in the past gives a negative gap and so also counts as recent.
   */
  @Override
  public boolean isActivityStartingRecently(PilotActivity pilotActivity) {
    if (pilotActivity == null) {
      return false;
    }

    if (pilotActivity.getExpectedStartTimestamp() == null) {
      return false;
    }

    if ((pilotActivity.getExpectedStartTimestamp().getMillis() - DateTime.now().getMillis())
        <= PilotAllocationConstant.matchingFreeezeDeltaForActivity(pilotActivity)) {
      return true;
    }

    return false;
  }

  /**
   * Any creator that does not compare equal to SYSTEM_USER with == is treated as manual, which
   * keeps the activity from being deleted.
   */
  private boolean isActivityManuallyCreated(PilotActivity pilotActivity) {
    if (pilotActivity.getCreatedBy() == Constants.SYSTEM_USER) {
      return false;
    }
    return true;
  }

  /**
   * Runs the single-tracking breach check for each tracking id and merges the results. A tracking
   * that yields any breached activity is appended to breachedTrackings; a null or empty result
   * adds nothing. If the same activity id is returned for two trackings, putAll keeps the verdict
   * from the later one.
   */
  @Override
  public Map<Long, PenaltyType> getBreachedActivityIdsForTrackingLists(
      List<Long> trackingIds,
      List<Long> breachedTrackings,
      Map<Long, List<PilotActivity>> trackingIdToPilotActivityMap,
      Map<Long, PilotDuty> activityIdToDutyMap,
      Map<Long, PilotCacheObject> activityIdToPilotStateMap,
      Map<Long, String> activityIdToDeleteReason,
      Map<Long, List<PilotActivity>> hubIdToActivityMap,
      Map<Long, PilotActivity> activityIdToPreviousActivityMap,
      Map<Long, PilotActivityPlan> activityIdToStartPlanMap,
      Long referenceTime,
      Map<NodeDto, Map<NodeDto, CustomVehicleNodeTrackingDto>> nodeDtoToTrackingDtoMap) {
    Map<Long, PenaltyType> allActivityIdsToPenaltyStageMap = new HashMap<>();
    for (Long trackingId : trackingIds) {
      Map<Long, PenaltyType> tempActivityIdToPenaltyMap =
          getBreachedActivityIdsTracking(
              trackingIdToPilotActivityMap.get(trackingId),
              activityIdToDutyMap,
              activityIdToPilotStateMap,
              activityIdToDeleteReason,
              hubIdToActivityMap,
              activityIdToPreviousActivityMap,
              activityIdToStartPlanMap,
              referenceTime,
              nodeDtoToTrackingDtoMap);

      if (!CollectionUtils.isEmpty(tempActivityIdToPenaltyMap)) {
        allActivityIdsToPenaltyStageMap.putAll(tempActivityIdToPenaltyMap);
        breachedTrackings.add(trackingId);
      }
    }
    return allActivityIdsToPenaltyStageMap;
  }
}
