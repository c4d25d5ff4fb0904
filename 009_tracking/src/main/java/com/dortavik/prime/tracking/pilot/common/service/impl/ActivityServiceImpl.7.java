package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.eda.service.CommandExecutor;
import com.dortavik.prime.tracking.pilot.common.constants.ErrorConstants;
import com.dortavik.prime.tracking.pilot.common.context.UserContext;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.UserDto;
import com.dortavik.prime.tracking.pilot.common.enums.HistoryTriggerSource;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidActionException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.activity.PilotActivityRepository;
import com.dortavik.prime.tracking.pilot.common.service.ActivityActionValidation;
import com.dortavik.prime.tracking.pilot.common.service.ActivityDeletionService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityEndEvent;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.CashTrackingService;
import com.dortavik.prime.tracking.pilot.common.service.DutyAutoActionService;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.enums.AllocationEnums;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.ActivityDeleteEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.ActivityStartEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.NonNull;
import org.joda.time.DateTime;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class ActivityServiceImpl implements ActivityService {

    private static final Logger log = LoggerFactory.getLogger(ActivityServiceImpl.class);

    /**
     * Only activity start and end are subject to the manual-action disable check.
     */
    private static final List<PilotDutyActionType> MANUAL_ACTION_TYPES =
            Arrays.asList(PilotDutyActionType.ACTIVITY_START, PilotDutyActionType.ACTIVITY_END);

    @Autowired
    public PilotActivityRepository pilotActivityRepository;

    @Autowired
    public ActivityPlanService activityPlanService;

    @Autowired
    ActivityDeletionService activityDeletionService;

    @Autowired
    PrimePropertyService primePropertyService;

    @Autowired
    DutyAutoActionService dutyAutoActionService;

    @Autowired
    private DutyService dutyService;

    @Autowired
    private UserService userService;

    @Autowired
    private HubService hubService;

    @Autowired
    private CommandExecutor commandExecutor;

    @Autowired
    private ActivityActionValidation activityActionValidation;

    @Autowired
    private CashTrackingService cashTrackingService;

    @Override
    public Map<Long, Map<ActivityType, Integer>> getVntIdToAllocatedPilotCountMap(List<Long> vntIds) {
        Map<Long, List<PilotActivity>> trackingIdToPilotActivityMap = getTrackingIdToPilotActivityMap(vntIds);
        Map<Long, Map<ActivityType, Integer>> resultMap = new HashMap<>();
        // Every requested id gets an entry, which stays an empty map when it has no activities.
        // Duplicate ids collapse to one entry.
        vntIds.forEach(vntId -> resultMap.put(vntId, new HashMap<>()));
        for (Long vntId : trackingIdToPilotActivityMap.keySet()) {
            // Relies on every key of the activity map being one of vntIds, since only those have a
            // count map created above.
            Map<ActivityType, Integer> pilotCount = resultMap.get(vntId);
            List<PilotActivity> activities = trackingIdToPilotActivityMap.get(vntId);
            Map<ActivityType, List<PilotActivity>> activityTypeListMap = activities.stream()
                    .collect(Collectors.groupingBy(PilotActivity::getActivityType));
            // Counts are activities per type, so two activities of the same type for the same id
            // give 2.
            activityTypeListMap.forEach((key, value) -> pilotCount.put(key, value.size()));
            resultMap.put(vntId, pilotCount);
        }
        return resultMap;
    }

    @Override
    public Optional<PilotActivity> getLatestActivity(List<PilotActivity> activities) {
        if (CollectionUtils.isEmpty(activities)) {
            return Optional.empty();
        }
        // Returns the activity with status as planned and having max id i.e. latest created
        final Optional<PilotActivity> plannedActivity = activities.stream()
                .filter(x -> x.getActivityStatus().equals(ActivityStatus.PLANNED)).max(Comparator.comparing(PilotActivity::getId));
        if (plannedActivity.isPresent()) {
            return plannedActivity;
        }
        // If not found then returns any activity with status as in_progress
        final Optional<PilotActivity> inProgressActivity = activities.stream()
                .filter(x -> x.getActivityStatus().equals(ActivityStatus.IN_PROGRESS)).findAny();
        if (inProgressActivity.isPresent()) {
            return inProgressActivity;
        }
        // If not found then returns activity with max actual completion time i.e. completed at latest and with status as completed
        return activities.stream().filter(x -> x.getActivityStatus().equals(ActivityStatus.COMPLETED))
                .max(Comparator.comparing(PilotActivity::getActualCompletionTime));
    }


    @Override
    public Optional<PilotActivity> getLastActivityEndingAtNode(List<PilotActivity> activities, NodeDto nodeDto) {
        if (CollectionUtils.isEmpty(activities)) {
            return Optional.empty();
        }
        // PLANNED activities are dropped first, so the result is an in-progress or completed
        // activity whose end node equals nodeDto.
        List<PilotActivity> activitiesEndingAtNode = activities.stream()
                .filter(x -> !x.getActivityStatus().equals(ActivityStatus.PLANNED) && x.getEndNode().equals(nodeDto))
                .collect(Collectors.toList());
        return getLatestActivity(activitiesEndingAtNode);
    }

    @Override
    public List<PilotActivity> getAssociatedPilotActivitiesAtTime(String vehicleNumber,
                                                                  DateTime dateTime) {
        // Closed activities must strictly span dateTime. Running activities are IN_PROGRESS ones
        // started strictly before it. An activity starting exactly at dateTime is in neither list.
        List<PilotActivity> closedActivities = pilotActivityRepository.findByVehicleNumberAndActualStartTimestampLessThanAndActualCompletionTimeGreaterThanAndIsActiveIsTrue(vehicleNumber, dateTime, dateTime);
        List<PilotActivity> runningActivities = pilotActivityRepository.findByActivityStatusAndVehicleNumberAndActualStartTimestampLessThanAndIsActiveIsTrue(ActivityStatus.IN_PROGRESS, vehicleNumber, dateTime);
        List<PilotActivity> retVal = new ArrayList<>();
        retVal.addAll(closedActivities);
        retVal.addAll(runningActivities);
        return retVal;
    }

    @Override
    public List<UserDto> getAssociatedPilotOnVehicleAtTime(String vehicleNumber, Long dateTimeStamp,
                                                           Boolean pilotResponsibleOnCwhAfterDutyOut) {
        List<UserDto> userDto = new ArrayList<>();

        if (StringUtils.isEmpty(vehicleNumber)) {
            log.info("Vehicle number is null while getting associated pilot on vehicle");
            return userDto;
        }

        if (dateTimeStamp == null) {
            log.info("DateTimeStamp is null for vehicle {} so setting this to current time", vehicleNumber);
            // A missing time is taken as now.
            dateTimeStamp = DateTime.now().getMillis();
        }

        // This branch returns even when none of the matching activities has a driving pilot. In
        // that case it returns an empty list without trying the previous/next fallback. A null
        // drivingPilot counts as not driving.
        List<PilotActivity> pilotActivities = getByVehicleNumberAndActivityStatusIsCompletedOrInProgressAndInTime(vehicleNumber, dateTimeStamp);
        if (!CollectionUtils.isEmpty(pilotActivities)) {
            List<Long> pilotIds = pilotActivities.stream()
                    .filter(activity -> Boolean.TRUE.equals(activity.getDrivingPilot()))
                    .map(PilotActivity::getPilotId)
                    .collect(Collectors.toList());

            log.info("Associated pilots on vehicle {} are {}", vehicleNumber, pilotIds);
            userDto = userService.getUsersById(pilotIds);
            return userDto;
        }

        // No activity covers the time, so responsibility is inferred from the latest completed
        // driving activity before the time and the earliest driving activity after it.
        PilotActivity previousActivity = getPreviousLatestCompletedActivityByVehicleNumberAndTime(vehicleNumber, dateTimeStamp, Boolean.TRUE);
        if (previousActivity == null) {
            return userDto;
        }

        PilotActivity nextActivity = getNextActivityByVehicleNumberAndTime(vehicleNumber, dateTimeStamp, Boolean.TRUE);
        if (nextActivity == null) {
            // When there is no later activity, the previous pilot stays responsible only if the
            // vehicle was left at a client warehouse. When pilotResponsibleOnCwhAfterDutyOut is
            // false, that pilot is released once their duty is COMPLETED.
            if (NodeType.CLIENT_WAREHOUSE.equals(previousActivity.getEndNodeType())) {
                if (!pilotResponsibleOnCwhAfterDutyOut) {
                    final PilotDuty duty = dutyService.getActiveDuty(previousActivity.getPilotDutyId());
                    if (duty != null && PilotDutyState.COMPLETED.equals((duty.getDutyState()))) {
                        return userDto;
                    }
                }
                userDto = userService.getUsersById(Collections.singletonList(previousActivity.getPilotId()));
                return userDto;
            } else {
                return userDto;
            }
        }
        // Both activities belong to the same pilot trip, so the vehicle is between legs and the
        // previous pilot is returned. Any other combination returns an empty list.
        if (previousActivity.getPilotTripId() != null && nextActivity.getPilotTripId() != null
                && previousActivity.getPilotTripId().equals(nextActivity.getPilotTripId())) {
            userDto = userService.getUsersById(Collections.singletonList(previousActivity.getPilotId()));
            return userDto;
        }
        return userDto;
    }

    @Override
    public List<PilotActivity> getByVehicleNumberAndActivityStatusIsCompletedOrInProgressAndInTime(String vehicleNumber,
                                                                                               Long dateTimeStamp) {
        return pilotActivityRepository.findByVehicleNumberAndActivityStatusIsCompletedOrInProgressAndInTime(vehicleNumber, dateTimeStamp);
    }

    @Override
    public PilotActivity getPreviousLatestCompletedActivityByVehicleNumberAndTime(String vehicleNumber, Long dateTimeStamp, Boolean isDrivingPilot) {
        return pilotActivityRepository.findTopByVehicleNumberAndActualCompletionTimeBeforeAndIsActiveTrueAndDrivingPilotOrderByActualCompletionTimeDesc(vehicleNumber, new DateTime(dateTimeStamp), isDrivingPilot);
    }

    @Override
    public PilotActivity getNextActivityByVehicleNumberAndTime(String vehicleNumber, Long dateTimeStamp, Boolean isDrivingPilot) {
        return pilotActivityRepository.findTopByVehicleNumberAndActualStartTimestampAfterAndIsActiveTrueAndDrivingPilotOrderByActualStartTimestampAsc(vehicleNumber, new DateTime(dateTimeStamp), isDrivingPilot);
    }

    @Override
    public List<PilotActivity> getPilotActivities(DateTime startTimestamp, DateTime endTimestamp, NodeDto startNode,
                                                  NodeDto endNode, ActivityStatus activityStatus) {
        // The same window bounds both the actual start and the actual completion, so an activity
        // must both start and finish inside it.
        return pilotActivityRepository.findByActivityStatusAndStartNodeIdAndStartNodeTypeAndEndNodeIdAndEndNodeTypeAndActualStartTimestampBetweenAndActualCompletionTimeBetweenAndIsActiveIsTrue(
                activityStatus, startNode.getNodeId(), startNode.getNodeType(), endNode.getNodeId(), endNode.getNodeType(), startTimestamp,
                endTimestamp, startTimestamp, endTimestamp);
    }

    @Override
    public void createActivityEndEvent(PilotActivity activity, DateTime scheduledTimestampForActivityEnd,
                                       DateTime vehicleInTimestamp) {
        if (activity == null) {
            return;
        }
        ActivityEndEvent activityEndEvent;
        // Events for activities without a vehicle carry no vehicle-in timestamp.
        // processActivityEndEvent ends those activities without using one.
        if (activity.getVehicleNumber() == null) {
            activityEndEvent = new ActivityEndEvent(activity.getId());
        } else {
            activityEndEvent = new ActivityEndEvent(activity.getId(), vehicleInTimestamp);
        }
        activityEndEvent.setScheduledTimestamp(scheduledTimestampForActivityEnd);
        try {
            // A SchedulerException is logged and swallowed, so callers get no signal that the
            // event was not scheduled. The same applies to the other create*Event methods.
            commandExecutor.command(activityEndEvent, true);
        } catch (SchedulerException e) {
            log.error("Auto end activity id : {}", activity.getId(), e);
        }
    }

    @Override
    public void createActivityDeleteEvent(PilotActivity activity, DateTime scheduledTimestampForActivityEnd) {
        if (activity == null) {
            return;
        }
        ActivityDeleteEvent event = new ActivityDeleteEvent(activity.getId());
        event.setScheduledTimestamp(scheduledTimestampForActivityEnd);
        try {
            commandExecutor.command(event, true);
        } catch (SchedulerException e) {
            log.error("Auto end activity id : {}", activity.getId(), e);
        }
    }

    @Override
    public void createActivityStartEvent(@NonNull PilotActivity activity, DateTime executionTimestamp) {
        ActivityStartEvent event = ActivityStartEvent.builder()
                .activityId(activity.getId())
                .pilotId(activity.getPilotId())
                .build();
        // The start fires a fixed buffer after the requested execution time, not at it.
        event.setScheduledTimestamp(executionTimestamp.plus(AllocationEnums.AUTO_ACTIVITY_START_FOR_DRY_RUN_WO_VEHICLE_BUFFER_IN_MILLIS.longValue()));
        try {
            commandExecutor.command(event, true);
        } catch (SchedulerException e) {
            log.error("Auto start activity id : {}", activity.getId(), e);
        }
    }

    @Override
    public void handle(ActivityEndEvent event) {
        Map<PilotActivity, List<PilotActivityPlan>> activityToPlanListMap = getActivityToPlanListMap(event
                .getActivityId());
        if (CollectionUtils.isEmpty(activityToPlanListMap)) {
            log.warn("Auto end activity id : {} activityToPlanListMap is empty!!", event.getActivityId());
            return;
        }
        // The map holds at most one entry, so its first key is the activity for this event.
        PilotActivity activity = activityToPlanListMap.keySet().iterator().next();
        List<PilotActivityPlan> plans = activityToPlanListMap.get(activity);
        processActivityEndEvent(event, activity, plans);
    }

    @Override
    public void handle(ActivityStartEvent event) {
        PilotActivity activity = getByIdAndIsActive(event.getActivityId());
        // Only DRY_RUN activities are auto-started, and only once the pilot's duty has reported.
        if (null != activity && ActivityType.DRY_RUN.equals(activity.getActivityType())) {
            try {
                PilotDuty duty = dutyService.getActiveDuty(activity.getPilotDutyId());
                if (null != duty && duty.getHasReported()) {
                    boolean started = dutyAutoActionService.autoActivityStart(activity, event.getExecutionTimestamp(), HistoryTriggerSource.SYSTEM);
                    log.info("autoActivityStart status: {}", started);
                }else {
                    log.info("duty not started for activityId {}", activity.getId());
                }
            } catch (InvalidActionException ex) {
                log.warn("Failed to execute ActivityStartEvent {}, reason: {}", event.getKey(), ex.errorCode, ex);
            }
        }
    }

    @Override
    public void handle(ActivityDeleteEvent event) {
        PilotActivity activity = getByIdAndIsActive(event.getActivityId());
        // Any exception is logged and swallowed, so a failed delete never propagates out of the
        // event handler.
        try {
            // Deletion needs every condition at once: still active, no vehicle, still PLANNED, no
            // dry-run cash amount recorded, and created at least the buffer ago. Because of the "-
            // 1" with isBefore, an age of exactly the buffer qualifies. With a buffer of 600000
            // ms, an activity created at t is deleted by an event at t + 600000.
            if (null != activity && Boolean.TRUE.equals(activity.getIsActive())
                && null == activity.getVehicleNumber()
                && ActivityStatus.PLANNED.equals(activity.getActivityStatus())
                && !cashTrackingService.getDryRunActivityAmount(activity.getId()).isPresent()
                && activity.getCreatedTimestamp().isBefore(DateTime.now()
                    .minus(AllocationEnums.AUTO_ACTIVITY_END_FOR_DRY_RUN_WO_VEHICLE_BUFFER_IN_MILLIS.longValue() - 1))) {
                log.info("activity {} {} cash transaction absent ", activity.getId(), activity.getActivityStatus());
                // The deletion is recorded against the user id of the current UserContext.
                activityDeletionService
                    .deleteActivityAndRemoveFutureActivities(activity.getId(), null, null,
                    "DELETED DUE TO FAILED CASH TRANSACTION AND ACTIVITY NOT STARTED", UserContext.current().getUserId(), null);
            }
        } catch (Exception e) {
            log.error("Exception occurred while handling activity delete", e);
        }
    }

    @Override
    public void validateManualActionForActivity(String locationCode, Long activityId, PilotDutyActionType actionType)
        throws InvalidActionException {
        Boolean isManualActionDisable = primePropertyService.getValueOrDefault(
                PrimePropertyName.MANUAL_SYSTEM_ACTION_DISABLE, Boolean.FALSE, Boolean.class);
        // The check applies only when the property is set to true (an unset property is treated as
        // false) and only to ACTIVITY_START and ACTIVITY_END. A null location code passes.
        if (Boolean.TRUE.equals(isManualActionDisable) && MANUAL_ACTION_TYPES.contains(actionType)) {
            if (locationCode == null) {
                log.info("Getting location code as null for activityId {}", activityId);
                return;
            } else {
                // The hub is looked up regardless of its active flag, so inactive hubs in the
                // disabled list still block. An unknown code passes.
                Hub hub = hubService.findByHubCodeIgnoreIsActive(locationCode);
                if (hub != null) {
                    log.info("Validating manual action for activityId {}", activityId);
                    // The property value is treated as a list of hub ids to compare with
                    // hub.getId().
                    List<Long> manualDisabledNodes = (List) AllocationEnums.MANUAL_ACTION_DISABLED_NODES.value();
                    if (!CollectionUtils.isEmpty(manualDisabledNodes) && manualDisabledNodes.contains(hub.getId())) {
                        log.info("Manual action is disabled for node {} for activityId {}", hub.getId(), activityId);
                        throw new InvalidActionException(ErrorConstants.MANUAL_ACTION_ERROR_MESSAGE.getErrorMessage());
                    }
                }
            }
        }
    }

    private void processActivityEndEvent(ActivityEndEvent event, PilotActivity activity, List<PilotActivityPlan> plans) {
        try {
            log.info("Auto end activity id : {} validation started!!", event.getActivityId());
            activityActionValidation.validateActivityDataOnActivtyEndEvent(activity);
            log.info("Auto end activity id : {} validation successful!!", event.getActivityId());
            // Activities without a vehicle end in a single forced attempt with no retry. Their
            // events are built without a vehicle-in timestamp, and the retry window below needs
            // one.
            if (activity.getVehicleNumber() == null) {
                log.info("Auto end activity id : {} dry run without vehicle started!!, event {}, scheduled timestamp {}", event.getActivityId(), event, event.getScheduledTimestamp());
                boolean status = dutyAutoActionService.autoActivityEnd(activity, DateTime.now(), HistoryTriggerSource.PSE, Boolean.TRUE);
                log.info("Auto end activity id : {} completed, status {}", event.getActivityId(), status);
                return;
            }
            // Execution only gets past here with a vehicle number, so getVehicleInTimestamp()
            // below is the timestamp set at line 248.
            if (activity.getVehicleNumber() == null) {
                return;
            }
            // plans has at least one element, because getActivityToPlanListMap only returns
            // non-empty plan lists. A dry-run role gets a forced end here and then still runs the
            // regular attempt below, because nothing returns after it.
            if (PilotRole.DRY_RUN.equals(plans.get(0).getPilotRole())) {
                log.info("Auto end activity id : {} dry run started!!, event {}, scheduled timestamp {}", event.getActivityId(), event, event.getScheduledTimestamp());
                boolean status = dutyAutoActionService.autoActivityEnd(activity, DateTime.now(), HistoryTriggerSource.PSE, Boolean.TRUE);
                log.info("Auto end activity id : {} completed, status {}", event.getActivityId(), status);
            }

            boolean isActivityEnded = false;
            try {
                log.info("Auto end activity id : {} started!!, event {}, scheduled timestamp {}", event.getActivityId(), event, event.getScheduledTimestamp());
                // This is the regular attempt, with a last argument of false. Its failures are
                // only logged, so the retry-or-force step below always runs when this attempt does
                // not end the activity.
                isActivityEnded = dutyAutoActionService.autoActivityEnd(activity, DateTime.now(), HistoryTriggerSource.PSE, Boolean.FALSE);
                log.info("Auto end activity id : {} completed, status {}", event.getActivityId(), isActivityEnded);
            } catch (InvalidActionException pe) {
                log.warn("Auto end activity id : {} completed, error closing activity {}", event.getActivityId(), pe.getMessage());
            } catch (Exception e) {
                log.error("Auto end activity id : {} completed, error closing activity {}", event.getActivityId(), e.getMessage());
            }

            if (isActivityEnded) {
                return;
            }
            // Retries are bounded by the first vehicle-in time, which is carried unchanged into
            // the rescheduled event. Suppose the delta is 20 minutes and the vehicle came in at
            // 10:00. A failure at 10:05 schedules one more try for 10:20. When that try also
            // fails, at least 20 minutes have passed, so the else branch forces the end instead of
            // rescheduling again.
            if (DateTime.now().getMillis() - event.getVehicleInTimestamp().getMillis() < (AllocationEnums.AUTO_ACTIVITY_END_FINAL_ATTEMPT_DELTA_MINUTES.integerValue() * 60 * 1000L)) {
                createActivityEndEvent(activity, event.getVehicleInTimestamp().plusMinutes(AllocationEnums.AUTO_ACTIVITY_END_FINAL_ATTEMPT_DELTA_MINUTES.integerValue()), event.getVehicleInTimestamp());
            } else {
                log.info("Auto end activity id : {} started!! more than 30 mins, event {}, scheduled timestamp {}", event.getActivityId(), event, event.getScheduledTimestamp());
                boolean status = dutyAutoActionService.autoActivityEnd(activity, DateTime.now(), HistoryTriggerSource.PSE, Boolean.TRUE);
                log.info("Auto end activity id : {} completed, status {}", event.getActivityId(), status);
            }
        } catch (InvalidActionException e) {
            log.info("Auto end activity id : {} event failure : {}, event {}, scheduled timestamp {}", activity.getId(), e.getMessage(), event, event.getScheduledTimestamp());
        } catch (IllegalArgumentException e) {
            log.info("Auto end activity id : {} event failure : {}, event {}, scheduled timestamp {}", activity.getId(), e.getMessage(), event, event.getScheduledTimestamp());
        }
    }

    @Override
    public Map<PilotActivity, List<PilotActivityPlan>> getActivityToPlanListMap(Long activityId) {
        // Returns an empty map when the activity is missing or inactive, or when it has no active
        // plans. Callers treat empty as nothing to process.
        Map<PilotActivity, List<PilotActivityPlan>> retVal = new HashMap<>();
        PilotActivity activity = getByIdAndIsActive(activityId);
        List<PilotActivityPlan> plans = activityPlanService.findAllActivePlanByPilotActivityId(activityId);
        if (activity != null && !CollectionUtils.isEmpty(plans)) {
            retVal.put(activity, plans);
        }
        return retVal;
    }


}
