package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.enums.PilotState;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.eda.service.CommandExecutor;
import com.dortavik.prime.tracking.pilot.common.algorithm.PilotTripMatching.PilotDetail;
import com.dortavik.prime.tracking.pilot.common.algorithm.PilotTripMatching.TrackingDetail;
import com.dortavik.prime.tracking.pilot.common.annotation.Lock;
import com.dortavik.prime.tracking.pilot.common.annotation.Locks;
import com.dortavik.prime.tracking.pilot.common.dto.ActivityCreationDto;
import com.dortavik.prime.tracking.pilot.common.dto.DryRunWOVCreationDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.enums.HistoryTriggerSource;
import com.dortavik.prime.tracking.pilot.common.enums.PilotAppNotificationType;
import com.dortavik.prime.tracking.pilot.common.enums.UserRole;
import com.dortavik.prime.tracking.pilot.common.enums.lockspace.LockNamespace;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidActionException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.VehicleAssetHandover;
import com.dortavik.prime.tracking.pilot.common.model.mysql.vehicletracking.VehicleNodeTrackingOverrides;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.activity.PilotActivityRepository;
import com.dortavik.prime.tracking.pilot.common.service.ActivityCreationService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.AsyncLazyService;
import com.dortavik.prime.tracking.pilot.common.service.DutyAutoActionService;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.PilotPenaltyService;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTrackingTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.handover.VehicleAssetHandoverService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.enums.AllocationEnums;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.MatchingService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.PilotPoolCacheService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.VehiclePoolCacheService;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.ExcessDryRunCreationEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.PilotInEvent;
import com.dortavik.prime.tracking.pilot.common.util.OptionalConsumer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.joda.time.DateTime;
import org.joda.time.Period;
import org.quartz.SchedulerException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Spring service that moves pilot activity times to vehicle tracking ETAs and reacts to pilot-in
 * and dry-run events through the allocation caches and matching.
 */
@Slf4j
@Service
public class ActivityServiceImpl implements ActivityService {

    @Autowired
    public PilotActivityRepository pilotActivityRepository;
    @Autowired
    public ActivityPlanService activityPlanService;
    @Autowired
    PrimePropertyService primePropertyService;
    @Autowired
    DutyAutoActionService dutyAutoActionService;
    @Autowired
    PilotPenaltyService pilotPenaltyService;
    @Autowired
    private DutyService dutyService;
    @Autowired
    private UserService userService;
    @Autowired
    private VehicleTrackingTriggerService vehicleTrackingTriggerService;
    /**
     * Injected lazily, so a proxy stands in until the first call.
     */
    @Autowired
    @Lazy
    private AsyncLazyService asyncLazyService;
    @Autowired
    private PilotPoolCacheService pilotPoolCacheService;
    @Autowired
    private MatchingService matchingService;
    @Autowired
    private ActivityCreationService activityCreationService;
    @Autowired
    private VehiclePoolCacheService vehiclePoolCacheService;
    @Autowired
    private CommandExecutor commandExecutor;
    @Autowired
    private VehicleAssetHandoverService vehicleAssetHandoverService;

    /**
     * Shifts the expected start and completion times of planned and in-progress activities
     * to the vehicle tracking ETAs and returns the number of activities updated.
     */
    @Override
    public int shiftActivityTimeWithVehicleInput() {
        // Create constant to update start and eta from vehicleTracking
        int UPDATE_ETA_WHEN_DIFFERENCE_MORE_THAN = 5 * 60 * 1000;
        // Initialize a counter to measure total eta updates in a given iteration
        final int[] totalEtaUpdates = {0};

        log.info("ETA update scheduler");
        // Read once per run, so a property change only takes effect on the next run.
        boolean enableTripStartFromVehicleTrigger =
                primePropertyService.getBoolean(PrimePropertyName.ENABLE_PILOT_TRIP_START_FROM_VEHICLE_GPS, false);

        log.info("getAllTrackingIdsOfInterest Scheduler is starting !!");
        List<User> pilots = userService.findByRole(UserRole.PILOT.getValue());
        List<Long> pilotIds = pilots.stream().map(User::getId).collect(Collectors.toList());
        // Only each pilot's latest duty that is PLANNED or IN_PROGRESS is considered.
        List<PilotDuty> dutyList = dutyService
                .getLatestDutyForPilotIdsAndDutyStates(pilotIds, Arrays.asList(PilotDutyState.PLANNED, PilotDutyState.IN_PROGRESS));
        //Create a pilotDuty Id to pilotDuty Map
        final Map<Long, PilotDuty> pilotDutyIdToDutyMap = dutyList.stream()
                .collect(Collectors.toMap(PilotDuty::getId, Function.identity()));
        List<Long> dutyIds = dutyList.stream().map(PilotDuty::getId).collect(Collectors.toList());
        List<PilotActivity> pilotActivities =
                getPilotActivitiesByStatusAndDutyIdIn(Collections.singletonList(ActivityStatus.PLANNED), dutyIds);
        List<Long> plannedActivityIds = pilotActivities.stream().map(PilotActivity::getId).collect(Collectors.toList());
        List<PilotActivity> inProgressActivities =
                getPilotActivitiesByStatusAndDutyIdIn(Collections.singletonList(ActivityStatus.IN_PROGRESS), dutyIds);
        List<Long> inProgressActivityIds =
                inProgressActivities.stream().map(PilotActivity::getId).collect(Collectors.toList());
        // End ETAs are wanted for both planned and in-progress activities, but start ETAs only for
        // planned ones.
        List<Long> combinedActivityIdsForEndEta = new ArrayList<>();
        combinedActivityIdsForEndEta.addAll(inProgressActivityIds);
        combinedActivityIdsForEndEta.addAll(plannedActivityIds);

        List<PilotActivityPlan> pilotActivityStartPlanList =
                activityPlanService.getStartTrackingIdsForActivityIds(plannedActivityIds);
        List<PilotActivityPlan> pilotActivityEndPlanList =
                activityPlanService.getEndTrackingIdsForActivityIds(combinedActivityIdsForEndEta);

        Map<Long, Long> activityStartIdToTrackingListMap = new HashMap<>();
        // Plans with no activity id or no tracking id are dropped. If an activity has several
        // plans, the last one put wins.
        pilotActivityStartPlanList.forEach(pilotActivityPlan -> {
            if (pilotActivityPlan.getPilotActivityId() != null && pilotActivityPlan.getVehicleNodeTrackingId() != null) {
                activityStartIdToTrackingListMap.put(pilotActivityPlan.getPilotActivityId(),
                        pilotActivityPlan.getVehicleNodeTrackingId());
            }
        });

        Map<Long, Long> activityEndIdToTrackingListMap = new HashMap<>();
        Map<Long, PilotRole> activityEndIdToPilotRoleMap = new HashMap<>();
        pilotActivityEndPlanList.forEach(pilotActivityPlan -> {
            if (pilotActivityPlan.getPilotActivityId() != null && pilotActivityPlan.getVehicleNodeTrackingId() != null) {
                activityEndIdToTrackingListMap.put(pilotActivityPlan.getPilotActivityId(),
                        pilotActivityPlan.getVehicleNodeTrackingId());
                // The role is stored beside the end tracking id under the same activity key.
                activityEndIdToPilotRoleMap.put(pilotActivityPlan.getPilotActivityId(), pilotActivityPlan.getPilotRole());
            }
        });

        List<Long> trackingIds = new ArrayList<>(activityStartIdToTrackingListMap.values());
        trackingIds.addAll(activityEndIdToTrackingListMap.values());
        List<Long> trackingIdsUnique = new ArrayList<>(trackingIds);
        //Pull VehicleNodeTrackingDto list for all required trackingIds and create a map
        List<VehicleNodeTrackingDto> vehicleNodeTrackingDtoList =
                vehicleTrackingTriggerService.getVehicleTrackingInfo(trackingIdsUnique);
        // toMap throws IllegalStateException if two returned DTOs share an id, which ends the
        // whole run before any activity is touched.
        Map<Long, VehicleNodeTrackingDto> vehicleNodeTrackingDtoMap =
                vehicleNodeTrackingDtoList.stream()
                        .collect(Collectors.toMap(VehicleNodeTrackingDto::getId, Function.identity()));
        Map<Long, List<VehicleNodeTrackingOverrides>> vntIdToVntOverridesMap =
                vehicleTrackingTriggerService.getOverrideTypesForVntId(trackingIds);
        Map<Long, List<VehicleAssetHandover>> vntIdToHandoversMap =
                vehicleAssetHandoverService.getVntIdToHandoversMap(trackingIds);
        // These plans cover planned activities only; they feed the pitstop delay check below.
        Map<Long, List<PilotActivityPlan>> activityIdToActivityPlansMap = activityPlanService
                .activityPlansWithGivenActivityIds(
                        pilotActivities.stream().map(PilotActivity::getId).collect(Collectors.toList()));
        // Planned activities start ETA update
        pilotActivities.forEach(x -> {
            // A failure on one activity is logged and skipped, so the remaining activities are
            // still processed.
            try {
                VehicleNodeTrackingDto tmpDto =
                        vehicleNodeTrackingDtoMap.get(activityStartIdToTrackingListMap.get(x.getId()));
                // Skipped when the activity has no start tracking plan or no DTO came back for its
                // tracking id.
                if (tmpDto == null) {
                    return;
                }
                // ETD is preferred, with ETA as the fallback. With neither, the activity is left
                // untouched, including the auto start and pitstop checks below.
                DateTime newEtd = tmpDto.getEtd();
                if (newEtd == null) {
                    newEtd = tmpDto.getEta();
                    if (newEtd == null) {
                        return;
                    }
                }

                Period originalPeriod = new Period(x.getExpectedStartTimestamp(), x.getExpectedCompletionTimestamp());

                // The default end keeps the original duration. Example: 10:00 to 14:00 with a new
                // ETD of 10:30 gives 14:30.
                DateTime newEndEta = newEtd.plus(originalPeriod.toPeriod());
                // An end tracking plan overrides the shifted end. If its DTO is missing, the
                // exception is caught by the outer catch and the activity is skipped.
                if (activityEndIdToTrackingListMap.get(x.getId()) != null) {
                    newEndEta = vehicleNodeTrackingDtoMap.get(activityEndIdToTrackingListMap.get(x.getId())).getEta();
                }

                boolean isUpdated = false;

                // For ETDs not derived from current time, the start is replaced when it is null or
                // off by more than 5 minutes (300000 ms).
                if (Boolean.TRUE.equals(!x.getIsETDCalculatedFromCurrentTime()) && (
                        (x.getExpectedStartTimestamp() == null) || (x.getExpectedStartTimestamp() != null
                                && (Math.abs(x.getExpectedStartTimestamp().getMillis() - newEtd
                                .getMillis()) > UPDATE_ETA_WHEN_DIFFERENCE_MORE_THAN)))) {
                    x.setExpectedStartTimestamp(newEtd);
                    isUpdated = true;
                } else if (Boolean.TRUE.equals(x.getIsETDCalculatedFromCurrentTime())
                        && newEtd.getMillis() > x.getExpectedStartTimeAtCreation().getMillis() && (
                        Math.abs(newEtd.getMillis() - x.getExpectedStartTimestamp().getMillis()) > UPDATE_ETA_WHEN_DIFFERENCE_MORE_THAN)) {
                    x.setExpectedStartTimestamp(newEtd);
                    if (Math.abs(newEndEta.getMillis() - x.getExpectedCompletionTimestamp()
                            .getMillis()) > UPDATE_ETA_WHEN_DIFFERENCE_MORE_THAN) {
                        x.setExpectedCompletionTimestamp(newEndEta);
                    }
                    isUpdated = true;
                }

                // The end is replaced independently of the start branch, but only for activities
                // whose ETD is not derived from current time.
                if (newEndEta != null && !x.getIsETDCalculatedFromCurrentTime() && (
                        (x.getExpectedCompletionTimestamp() == null) || (x.getExpectedCompletionTimestamp() != null
                                && (Math.abs(x.getExpectedCompletionTimestamp().getMillis() - newEndEta
                                .getMillis()) > UPDATE_ETA_WHEN_DIFFERENCE_MORE_THAN)))) {
                    x.setExpectedCompletionTimestamp(newEndEta);
                    isUpdated = true;
                }
                // Counted once per activity even if both start and end changed. The notification
                // is sent as START_TIME either way.
                if (isUpdated) {
                    // The activity is saved before the pool cache is refreshed, so the cache reads
                    // the new times.
                    saveOptimistic(x);
                    pilotPoolCacheService.update(x.getPilotId());
                    dutyService.updatePilotDutyOnActivityDelete(x, null);
                    asyncLazyService
                            .notify(x, PilotAppNotificationType.PILOT_ACTIVITY_UPDATE,
                                    PilotAppNotificationType.UpdateType.START_TIME, HistoryTriggerSource.PSE);
                    totalEtaUpdates[0]++;
                    log.info("update start ETA for activity id : {}", x.getId().toString());
                    log.info("with VehicleNodeTrackingId {}", tmpDto.getId().toString());

                }

                // This runs whether or not any time changed above. A recorded vehicle departure
                // can auto-start the activity.
                DateTime actualStartTimestamp = tmpDto.getActualOutTimestamp();
                if (actualStartTimestamp != null) {
                    // Needs the GPS-start property, plus either a V2 hub start node or auto
                    // allocation not running.
                    if (enableTripStartFromVehicleTrigger &&
                            (AllocationEnums.HUBS_FOR_V2.value().contains(x.getStartNode()) || !primePropertyService
                                    .getBoolean(PrimePropertyName.AUTO_ALLOCATION_RUNNING, false))) {
                        try {
                            dutyAutoActionService.autoActivityStart(x, actualStartTimestamp, HistoryTriggerSource.VEHICLE);
                        } catch (InvalidActionException e) {
                            // Only InvalidActionException is swallowed here. Other errors reach
                            // the outer catch.
                            log.error("Error while updating activity {}", x.getId(), e);
                        }
                    }
                } else if (x.getStartNodeType().equals(NodeType.PITSTOP) && tmpDto.getGpsInTimestamp() != null) {
                    pilotPenaltyService
                            .takePilotPitstopDelayActions(tmpDto, x, pilotDutyIdToDutyMap, vntIdToVntOverridesMap,
                                    vntIdToHandoversMap, activityIdToActivityPlansMap);
                }
            } catch (Exception e) {
                log.warn("error in ETA update scheduler in planned activity", e);
            }
        });


        // In progress activity end ETA update
        inProgressActivities.forEach(x -> {
            try {
                VehicleNodeTrackingDto tmpDto =
                        vehicleNodeTrackingDtoMap.get(activityEndIdToTrackingListMap.get(x.getId()));
                if (tmpDto == null) {
                    return;
                }
                DateTime newEta = tmpDto.getEta();
                if (newEta == null) {
                    return;
                }
                // The end is left alone once the vehicle has an actual in timestamp, and otherwise
                // only moves when it is null or off by more than 5 minutes.
                if (((x.getExpectedCompletionTimestamp() == null) || (x.getExpectedCompletionTimestamp() != null
                        && (Math.abs(x.getExpectedCompletionTimestamp().getMillis() - newEta
                        .getMillis()) > UPDATE_ETA_WHEN_DIFFERENCE_MORE_THAN)))
                        && (tmpDto.getActualInTimestamp() == null)) {//will update if actualInTimestamp is null
                    x.setExpectedCompletionTimestamp(newEta);
                    saveOptimistic(x);
                    pilotPoolCacheService.update(x.getPilotId());
                    asyncLazyService.notify(x, PilotAppNotificationType.PILOT_ACTIVITY_UPDATE,
                            PilotAppNotificationType.UpdateType.END_TIME, HistoryTriggerSource.PSE);
                    totalEtaUpdates[0]++;
                    log.info("update start ETA for activity id : {}", x.getId().toString());
                    log.info("with VehicleNodeTrackingId {}", tmpDto.getId().toString());
                }
            } catch (Exception e) {
                log.warn("error in ETA update scheduler in in-progress activity {}", x, e);
            }
        });
        return totalEtaUpdates[0];
    }

    /**
     * Ids not found are silently absent from the result. Each activity is saved on its own, so a
     * failure part way leaves earlier ones cleared.
     */
    @Override
    public void setPilotTripIdNullForActivityIds(List<Long> activitiesImpacted) {
        List<PilotActivity> activityList = pilotActivityRepository.findAllById(activitiesImpacted);
        for (PilotActivity pa : activityList) {
            pa.setPilotTripId(null);
            saveOptimistic(pa);
        }
    }

    /**
     * Acts only if the cached pilot is still WAITING_AT_NODE at a V2 hub allocation node.
     * Otherwise the event is treated as stale and only logged.
     */
    @Override
    public void handle(PilotInEvent event) {
        PilotCacheObject pilotCacheObject = pilotPoolCacheService.get(event.getPilotId(), true);
        if (null != pilotCacheObject &&
                PilotState.WAITING_AT_NODE.equals(pilotCacheObject.getPilotState()) &&
                AllocationEnums.HUBS_FOR_V2.value().contains(pilotCacheObject.getAllocationNodeDto())) {
            // Called through the Spring proxy, because a direct self-call would bypass the proxy
            // and so the @Locks advice.
            getSpringProxy().createAssignableActivitiesFromMatching(event.getNodeDto(), event.getExecutionTimestamp());
            // Uses the cache entry read before matching. A pilot away from home gets a dry-run
            // event scheduled for now.
            if (!pilotCacheObject.getCurrentNodeDto().equals(pilotCacheObject.getHomeNode())) {
                createDryRunCreationEvent(pilotCacheObject.getPilotId(),
                        DateTime.now());
            }
            return;
        }
        log.info("Event expired. pilotId {} expected {} received {}", event.getPilotId(), PilotState.WAITING_AT_NODE,
                pilotCacheObject == null ? null : pilotCacheObject.getPilotState());
    }


    /**
     * A scheduling failure is logged and dropped. Nothing retries it.
     */
    private void createDryRunCreationEvent(Long pilotId, DateTime executionTimestamp) {
        ExcessDryRunCreationEvent excessDryRunCreationEvent = ExcessDryRunCreationEvent.builder()
                .pilotId(pilotId)
                .build();
        excessDryRunCreationEvent.setScheduledTimestamp(executionTimestamp);
        try {
            commandExecutor.command(excessDryRunCreationEvent, true);
        } catch (SchedulerException e) {
            log.warn("Failed to schedule {} event", excessDryRunCreationEvent, e);
        }
    }

    /**
     * Checks the current node, not the allocation node, against the V2 hubs.
     */
    @Override
    public void handle(ExcessDryRunCreationEvent event) {
        PilotCacheObject pilotCacheObject = pilotPoolCacheService.get(event.getPilotId(), true);
        if (pilotCacheObject != null && AllocationEnums.HUBS_FOR_V2.value().contains(pilotCacheObject.getCurrentNodeDto()) &&
                pilotCacheObject.getPilotState().equals(PilotState.WAITING_AT_NODE)) {
            // Dry runs are only sought when the pilot is away from the home node.
            if (!pilotCacheObject.getHomeNode().equals(pilotCacheObject.getCurrentNodeDto()) ) {

                getSpringProxy().handleDryRunCreationEvent(event.getExecutionTimestamp(),
                        pilotCacheObject.getCurrentNodeDto(),
                        pilotCacheObject.getHomeNode());

                // Re-read because dry-run creation refreshes the pilot cache and may change the
                // pilot state.
                pilotCacheObject = pilotPoolCacheService.get(event.getPilotId(), true);
            }
            // The event reschedules itself every NEXT_DRY_RUN_CREATION_TIME after its own
            // execution time, for as long as the pilot stays WAITING_AT_NODE. The loop ends once
            // the state changes or the current node leaves the V2 hubs.
            if(pilotCacheObject.getPilotState().equals(PilotState.WAITING_AT_NODE)){
                createDryRunCreationEvent(event.getPilotId(), event.getExecutionTimestamp()
                        .plus(AllocationEnums.NEXT_DRY_RUN_CREATION_TIME.longValue()));
            }
            return;
        }
        log.info("Event expired. event {}", event);
    }

    /**
     * Locked on the destination node's id (args[1]), whereas assignment matching locks on its own
     * node (args[0]).
     */
    @Override
    @Locks(@Lock(ns = LockNamespace.MATCH_NODE_ID, key = "#{#args[1].nodeId}"))
    public void handleDryRunCreationEvent(DateTime executionTimestamp, NodeDto sourceNode, NodeDto destinationNode) {
        Map<Long, Optional<TrackingDetail>> dryRuns = matchingService
                .dryRunMatch(sourceNode, destinationNode, executionTimestamp);
        // Both branches are identical, so every pilot key returned gets a dry run without vehicle
        // whether or not a tracking detail is present.
        dryRuns.forEach((key, value) -> OptionalConsumer.of(value)
                .ifNotPresent(() -> {
                    log.info("Creating dry Run for pilotId {}", key);
                    DryRunWOVCreationDto creationDto = DryRunWOVCreationDto
                            .builder()
                            .pilotId(key)
                            .startNode(sourceNode)
                            .endNode(destinationNode)
                            .startTime(executionTimestamp)
                            .creationReason("Event based dry run without vehicle")
                            .build();
                    activityCreationService.createDryRunWithoutVehicle(creationDto);
                    // The pilot cache is refreshed after each creation so later reads see the new
                    // activity.
                    pilotPoolCacheService.update(key);
                })
                .ifPresent(t -> {
                    log.info("Creating dry Run for pilotId {}", key);
                    DryRunWOVCreationDto creationDto = DryRunWOVCreationDto
                            .builder()
                            .pilotId(key)
                            .startNode(sourceNode)
                            .endNode(destinationNode)
                            .startTime(executionTimestamp)
                            .creationReason("Event based dry run without vehicle")
                            .build();
                    activityCreationService.createDryRunWithoutVehicle(creationDto);
                    pilotPoolCacheService.update(key);
                }));
    }

    /**
     * Runs under the node lock so concurrent matches on the same node do not assign the same pilot
     * or vehicle twice.
     */
    @Override
    @Locks(@Lock(ns = LockNamespace.MATCH_NODE_ID, key = "#{#args[0].nodeId}"))
    public void createAssignableActivitiesFromMatching(NodeDto nodeDto, DateTime executionTimestamp) {

        // The window spans execution time minus ALLOCATION_REFERENCE_SHIFT to execution time plus
        // ALLOCATION_PRIORITY_WINDOW.
        List<com.dortavik.prime.tracking.pilot.common.util.Pair<TrackingDetail, PilotDetail>> assignableMap =
                matchingService.getAssignablePilotTrackingList(
                nodeDto, executionTimestamp.minus(AllocationEnums.ALLOCATION_REFERENCE_SHIFT.longValue()),
                executionTimestamp.plus(AllocationEnums.ALLOCATION_PRIORITY_WINDOW.longValue()), executionTimestamp);

        // A null result means no assignment; an empty list does the same through forEach.
        if( assignableMap == null) {
            return;
        }
        // No per-pair catch: an exception stops the remaining pairs, while pairs already created
        // stay created.
        assignableMap.forEach(x ->{
            ActivityCreationDto creationDto = ActivityCreationDto
                    .builder().pilotId(x.getValue().getId())
                    .vehicleNumber(x.getKey().getVehicleNumber())
                    .vntId(x.getKey().getVntId())
                    .pilotRole(Boolean.TRUE
                            .equals(userService.getUserDto(x.getValue().getId()).getIsPrimaryPilot()) ?
                            PilotRole.PRIMARY :
                            PilotRole.DOUBLE_DRIVER)
                    .creationReason("Event based assignment")
                    .build();
            activityCreationService.createActivitiesForPilotAndVehicle(creationDto);
            // Both the vehicle and pilot caches are refreshed after creation so the next match
            // sees them as taken.
            vehiclePoolCacheService.update(x.getKey().getVehicleNumber());
            pilotPoolCacheService.update(x.getValue().getId());
        });
    }

}
