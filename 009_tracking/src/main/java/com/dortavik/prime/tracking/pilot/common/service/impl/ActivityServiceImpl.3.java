package com.dortavik.prime.tracking.pilot.common.service.impl;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.PilotTripMetricsDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotActionRequestDTO;
import com.dortavik.prime.tracking.pilot.common.enums.HistoryTriggerSource;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityAction;
import com.dortavik.prime.tracking.pilot.common.enums.node.NodeStatus;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidActionException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.activity.PilotActivityRepository;
import com.dortavik.prime.tracking.pilot.common.service.ActivityDeletionService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.AutoActivityCreationOnPilotActivityEndService;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.service.PilotActivityDoubleDriverService;
import com.dortavik.prime.tracking.pilot.common.service.PilotAllocationChangeLogService;
import com.dortavik.prime.tracking.pilot.common.service.PilotRestService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.PilotPoolCacheService;
import com.dortavik.prime.tracking.pilot.common.util.ListConversionUtils;
import java.util.ArrayList;
import java.util.Arrays;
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

@Service
public class ActivityServiceImpl implements ActivityService {

    private static final Logger log = LoggerFactory.getLogger(ActivityServiceImpl.class);

    @Autowired
    public PilotActivityRepository pilotActivityRepository;

    @Autowired
    public ActivityPlanService activityPlanService;

    @Autowired
    ActivityDeletionService activityDeletionService;

    @Autowired
    private DutyService dutyService;

    @Autowired
    private PilotAllocationChangeLogService pilotAllocationChangeLogService;

    @Autowired
    private PilotActivityDoubleDriverService doubleDriverService;

    @Autowired
    private HubService hubService;

    @Autowired
    private AutoActivityCreationOnPilotActivityEndService       autoActivityCreationOnPilotActivityEndService;

    @Autowired
    private PilotRestService pilotRestService;

    @Autowired
    private PilotPoolCacheService pilotPoolCacheService;

    /**
     * Returns null when the request has no activity id, when no active activity has that id, or
     * when a swap finds no active plan. Otherwise it returns the duty it was given, unchanged.
     * Actions other than the three handled here do nothing.
     */
    @Override
    public PilotDuty otherPilotActions(User pilot,
                                       PilotDuty duty,
                                       HistoryTriggerSource historyTriggerSource,
                                       PilotActionRequestDTO actionDto) {
        if (null == actionDto.getActivityId()) {
            return null;
        }
        PilotActivity activity = getByIdAndIsActive(actionDto.getActivityId());
        if (null == activity) {
            return null;
        }
        switch (actionDto.getActionType()) {
            case SWAP_PILOT :
                List<PilotActivityPlan> plan = activityPlanService.findAllActivePlanByPilotActivityId(activity.getId());
                if (CollectionUtils.isEmpty(plan)) {
                    return null;
                }
                // The first active plan point gives the vehicle trip. Plans at node sequence 0 on
                // that tracking id are the start points of every pilot sharing the vehicle.
                PilotActivityPlan thisPilotPlan = plan.get(0);
                List<PilotActivityPlan> coPilotPlans = activityPlanService
                        .getActivityPlanByTrackingIdAndNodeSequence(thisPilotPlan.getVehicleNodeTrackingId(), 0);
                if (!CollectionUtils.isEmpty(coPilotPlans) && coPilotPlans.size() < 1) {
                    return null;
                }
                List<Long> coPilotActivityIds =
                        coPilotPlans.stream().map(PilotActivityPlan::getPilotActivityId).collect(Collectors.toList());
                List<PilotActivity> coPilotActivities = getByIdList(coPilotActivityIds);
                // The current driver is read before the second loop rewrites the flags. If no
                // activity had the flag, null goes to switchOver. If several had it, the last one
                // in the list wins.
                PilotActivity previousDrivingActivity = null;
                for (PilotActivity pilotActivity : coPilotActivities) {
                    if (null != pilotActivity.getDrivingPilot() && pilotActivity.getDrivingPilot() == TRUE) {
                        previousDrivingActivity = pilotActivity;
                    }
                }
                // Every co-pilot activity is saved. Only the one whose id matches this activity
                // ends up marked as driving.
                for (PilotActivity pilotActivity : coPilotActivities) {
                    if (pilotActivity.getId().equals(activity.getId())) {
                        pilotActivity.setDrivingPilot(TRUE);
                    } else {
                        pilotActivity.setDrivingPilot(FALSE);
                    }
                    saveOptimistic(pilotActivity);
                }
                doubleDriverService.switchOver(previousDrivingActivity, activity, actionDto.getTimestamp());
                break;
            case ACTIVITY_START_SCAN :
                // The manual timestamp is only recorded for human sources, and a repeated scan
                // overwrites it. The actual start and IN_PROGRESS are set only on the first scan,
                // so a rescan keeps the original start.
                if (historyTriggerSource == HistoryTriggerSource.PILOT_APP
                        || historyTriggerSource == HistoryTriggerSource.PSE) {
                    activity.setManualStartTimestamp(actionDto.getTimestamp());
                }
                if (activity.getActualStartTimestamp() == null) {
                    activity.setActualStartTimestamp(actionDto.getTimestamp());
                    activity.setActivityStatus(ActivityStatus.IN_PROGRESS);
                }
                activity.setScannedAtStart(TRUE);
                // The scanned activity is saved before the pilot's other IN_PROGRESS activities
                // are closed. Rewriting the action type to ACTIVITY_START makes the plan update
                // take the first plan point and mark it LEFT. The caller's DTO is changed by this.
                saveOptimistic(activity);
                setAllPreviousActivitiesComplete(activity);
                actionDto.setActionType(PilotDutyActionType.ACTIVITY_START);
                updateActivityPlanAndHistory(activity, actionDto, historyTriggerSource);
                break;
            // This uses the same start bookkeeping as the scan, but it does not mark the scan or
            // close other activities. With this action type a plan point is chosen only when node
            // id, node type and tracking id are all given, and that point is then marked REACHED.
            case DUTY_EXPENSE_SUMMARY :
                if (historyTriggerSource == HistoryTriggerSource.PILOT_APP
                        || historyTriggerSource == HistoryTriggerSource.PSE) {
                    activity.setManualStartTimestamp(actionDto.getTimestamp());
                }
                if (activity.getActualStartTimestamp() == null) {
                    activity.setActualStartTimestamp(actionDto.getTimestamp());
                    activity.setActivityStatus(ActivityStatus.IN_PROGRESS);
                }
                actionDto.setActionType(PilotDutyActionType.DUTY_EXPENSE_SUMMARY);
                updateActivityPlanAndHistory(activity, actionDto, historyTriggerSource);
                break;
            default :
                break;
        }
        return duty;
    }

    /**
     * After this, the given activity is the pilot's only IN_PROGRESS one. The others get the
     * server's current time as completion, not the scan timestamp.
     */
    private void setAllPreviousActivitiesComplete(PilotActivity activity) {
        List<PilotActivity> pilotActivityList = getActivityByPilotIdAndStatus(activity.getPilotId(),
                ActivityStatus.IN_PROGRESS);
        for (PilotActivity pilotActivity : pilotActivityList) {
            if (!pilotActivity.getId().equals(activity.getId())) {
                pilotActivity.setActivityStatus(ActivityStatus.COMPLETED);
                pilotActivity.setActualCompletionTime(new DateTime());
                saveOptimistic(pilotActivity);
            }
        }
    }

    /**
     * Picks at most one plan point to update. An exact node, type and tracking id match wins over
     * the action type. Otherwise ACTIVITY_START takes the first active point, ACTIVITY_END the
     * last, and PLAN_REACHED/LEFT match on node id and type alone. Points that already have a
     * manual out time are skipped, so a node visited twice matches its next open visit.
     */
    @Override
    public void updateActivityPlanAndHistory(PilotActivity activity,
                                             PilotActionRequestDTO actionDto,
                                             HistoryTriggerSource source) {
        PilotActivityPlan pointToUpdate = null;
        DateTime nextAvailableTime = null;
        List<PilotActivityPlan> plan = activityPlanService.findAllActivePlanByPilotActivityId(activity.getId());
        if (null != actionDto && null != actionDto.getNodeId() && null != actionDto.getNodeType()
                && null != actionDto.getVehicleNodeTrackingId()) {
            for (PilotActivityPlan point : plan) {
                if (point.getNodeId().equals(actionDto.getNodeId()) && point.getNodeType() == actionDto.getNodeType()
                        && point.getVehicleNodeTrackingId().equals(actionDto.getVehicleNodeTrackingId())
                        && point.getManualOutTimestamp() == null) {
                    pointToUpdate = point;
                    break;
                }
            }
        } else if (null != actionDto && actionDto.getActionType() == PilotDutyActionType.ACTIVITY_START) {
            if (!CollectionUtils.isEmpty(plan)) {
                pointToUpdate = plan.get(0);
            }
        } else if (null != actionDto && actionDto.getActionType() == PilotDutyActionType.ACTIVITY_END) {
            if (!CollectionUtils.isEmpty(plan)) {
                pointToUpdate = plan.get(plan.size() - 1);
            }
        } else if (actionDto != null && (actionDto.getActionType() == PilotDutyActionType.ACTIVITY_PLAN_REACHED
                || actionDto.getActionType() == PilotDutyActionType.ACTIVITY_PLAN_LEFT)) {
            for (PilotActivityPlan point : plan) {
                if (point.getNodeId().equals(actionDto.getNodeId()) && point.getNodeType() == actionDto.getNodeType()
                        && point.getManualOutTimestamp() == null) {
                    pointToUpdate = point;
                    break;
                }
            }
        }
        // The DTO is non-null here because a point is only chosen when it is non-null.
        if (null != pointToUpdate) {
            // START and PLAN_LEFT mark the point LEFT. Every other action marks it REACHED. Actual
            // timestamps are written only once, while manual ones are overwritten on each
            // human-sourced action.
            if (actionDto.getActionType() == PilotDutyActionType.ACTIVITY_START) {
                pointToUpdate.setNodeStatus(NodeStatus.LEFT);
                if (source == HistoryTriggerSource.PILOT_APP || source == HistoryTriggerSource.PSE) {
                    pointToUpdate.setManualOutTimestamp(actionDto.getTimestamp());
                }
                if (pointToUpdate.getActualOutTimestamp() == null) {
                    pointToUpdate.setActualOutTimestamp(actionDto.getTimestamp());
                }
            } else if (actionDto.getActionType() == PilotDutyActionType.ACTIVITY_PLAN_LEFT) {
                pointToUpdate.setNodeStatus(NodeStatus.LEFT);
                if (source == HistoryTriggerSource.PILOT_APP || source == HistoryTriggerSource.PSE) {
                    pointToUpdate.setManualOutTimestamp(actionDto.getTimestamp());
                }
                if (pointToUpdate.getActualOutTimestamp() == null) {
                    pointToUpdate.setActualOutTimestamp(actionDto.getTimestamp());
                }
            } else {
                pointToUpdate.setNodeStatus(NodeStatus.REACHED);
                if (source == HistoryTriggerSource.PILOT_APP || source == HistoryTriggerSource.PSE) {
                    pointToUpdate.setManualInTimestamp(actionDto.getTimestamp());
                }
                if (pointToUpdate.getActualInTimestamp() == null) {
                    pointToUpdate.setActualInTimestamp(actionDto.getTimestamp());
                }
                // When PSE marks an activity that is not the duty's latest by expected start, and
                // that activity is already overdue, its expected completion is used instead of
                // now. Example: expected completion 10:00, marked at 12:00, gives 10:00.
                PilotActivity latestActivity = pilotActivityRepository
                        .findTop1ByPilotDutyIdAndIsActiveTrueOrderByExpectedStartTimestampDesc(
                                activity.getPilotDutyId());
                nextAvailableTime = source.equals(HistoryTriggerSource.PSE)
                        && !latestActivity.getId().equals(activity.getId())
                        && DateTime.now().getMillis() > activity.getExpectedCompletionTimestamp().getMillis()
                        ? activity.getExpectedCompletionTimestamp()
                        : new DateTime();
                // Ending an activity also closes the stops between the first and the last.
                if (actionDto.getActionType() == PilotDutyActionType.ACTIVITY_END) {
                    PilotCacheObject pilot = pilotPoolCacheService.get(activity.getPilotId(), true);
                    PilotActivityPlan startPoint = plan.get(0);
                    Long restDurationMillis = 0L;
                    // Rest time applies only when the activity ends at a pitstop other than the
                    // pilot's home node. It is computed from driving duration and distance, using
                    // the pilot role on the first plan point.
                    if (activity.getEndNodeType().equals(NodeType.PITSTOP) && pilot != null
                        && !activity.getEndNode().getNodeId().equals(pilot.getHomeNode().getNodeId())) {
                        PilotTripMetricsDto metricsDto = calculatePilotMetricsFromActivityForSameVehicleWithoutChangeover(
                                activity, TRUE, TRUE);
                        restDurationMillis = pilotRestService.getRestTimeForAwayPilot(
                                metricsDto.getDrivingDuration(), metricsDto.getDrivingDistance(),
                                startPoint.getPilotRole());
                    }
                    // Intermediate points are those whose sequence is neither 0 nor the max
                    // sequence and that are not yet LEFT. Example: with max sequence 3, open
                    // points at 1 and 2 are closed.
                    List<PilotActivityPlan> intermediatePlans =
                            plan.stream()
                                    .filter(x -> !x.getNodeSequence().equals(0)
                                            && !x.getNodeSequence().equals(x.getMaxSequence())
                                            && !x.getNodeStatus().equals(NodeStatus.LEFT))
                                    .collect(Collectors.toList());
                    if (!CollectionUtils.isEmpty(intermediatePlans)) {
                        intermediatePlans.forEach(x -> {
                            // Existing in-times are kept. Out-times are forced to the end
                            // timestamp so no middle stop stays open.
                            if (x.getActualInTimestamp() == null) {
                                x.setActualInTimestamp(actionDto.getTimestamp());
                            }
                            x.setActualOutTimestamp(actionDto.getTimestamp());
                            if (source == HistoryTriggerSource.PILOT_APP
                                    || source == HistoryTriggerSource.PSE) {
                                if (x.getManualInTimestamp() == null) {
                                    x.setManualInTimestamp(actionDto.getTimestamp());
                                }
                                x.setManualOutTimestamp(actionDto.getTimestamp());
                            }
                            x.setNodeStatus(NodeStatus.LEFT);
                        });
                        activityPlanService.updatePlans(intermediatePlans);
                    }
                }
            }
            // Intermediate points are saved before the chosen point.
            activityPlanService.updatePlans(pointToUpdate);
        }
        // The pilot's cache entry is refreshed even when no plan point matched.
        pilotPoolCacheService.update(activity.getPilotId());
    }

    private void checkDutyClosure(PilotActivity pilotActivity,
                          User pilot,
                          PilotDuty duty,
                          PilotActionRequestDTO actionDto,
                          HistoryTriggerSource historyTriggerSource,
                          boolean hardUpdate) {
        log.info("Checking duty {} closure on activity {} end", duty.getId(), pilotActivity.getId());
        if (duty.getDutyState() == PilotDutyState.COMPLETED) {
            return;
        }
        if (duty.getDutyState() == PilotDutyState.IN_PROGRESS) {
            PilotActionRequestDTO tmpActionDto = new PilotActionRequestDTO();
            tmpActionDto.copy(actionDto);
            tmpActionDto.setActionType(PilotDutyActionType.DUTY_END);
            Hub hub = hubService.findByHubCode(pilot.getCurrentLocation());
            if (pilotActivity.getEndNodeId().equals(hub.getId()) && pilotActivity.getEndNodeType() == NodeType.PITSTOP) {
                log.info("activity {} ended at location same as his home hub {}", pilotActivity.getId(),
                        pilot.getCurrentLocation());
                DateTime reportingTime = duty.getActualReportTimestamp();
                // close the duty only once the pilot has been on duty for more than four hours
                if (null != reportingTime
                        && new DateTime().getMillis() - reportingTime.getMillis() > 4 * 60 * 60 * 1000) {
                    try {
                        dutyService.modifyDutyStatus(pilot, duty, tmpActionDto, hardUpdate);
                    } catch (InvalidActionException e) {
                        log.info("Unable to execute modifyDutyStatus {}", e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Soft-deletes every PLANNED or IN_PROGRESS activity of the duty together with its plans. The
     * order is: activities saved, then plans, then change logs, then delete notifications, so
     * notifications follow persistence. An activity with no plans is still deactivated and logged.
     */
    @Override
    public void removeActiveActivities(PilotDuty duty, HistoryTriggerSource historyTriggerSource) {
        List<PilotActivity> activities =
                getPilotActivitiesByDutyAndStatusIn(duty.getId(), Arrays.asList(ActivityStatus.PLANNED, ActivityStatus.IN_PROGRESS));
        if (!CollectionUtils.isEmpty(activities)) {
            List<Long> activityIds = new ArrayList<>();
            for (PilotActivity activity : activities) {
                activityIds.add(activity.getId());
            }
            Map<Long, List<PilotActivityPlan>> activityIdToPlanMap =
                    activityPlanService.getActivityIdToPlanMap(activityIds, FALSE);
            List<PilotActivityPlan> activityPlanList = new ArrayList<>();
            for (PilotActivity activity : activities) {
                activity.setIsActive(false);
                List<PilotActivityPlan> planList = activityIdToPlanMap.get(activity.getId());
                if (!CollectionUtils.isEmpty(planList)) {
                    for (PilotActivityPlan plan : planList) {
                        plan.setIsActive(false);
                        activityPlanList.add(plan);
                    }
                }
            }
            saveOptimistic(activities);
            if (!CollectionUtils.isEmpty(activityPlanList)) {
                activityPlanService.save(activityPlanList);
            }
            for (PilotActivity pilotActivity : activities) {
                pilotAllocationChangeLogService.logAllocationChangeActivity(pilotActivity,
                        activityIdToPlanMap.get(pilotActivity.getId()), ActivityAction.DELETION,
                        "Auto delete on duty closure or deletion", null);
            }
            activities.forEach(a -> activityDeletionService.sendDeleteNotification(a));
        }
    }

    @Override
    public List<PilotActivity> getActivitiesByVehicleNumberAndActualStartTimeBetweenAndStatusIn(String vehicleNumber,
            DateTime startTime, DateTime endTime, List<ActivityStatus> statuses) {
        return pilotActivityRepository
                .findByVehicleNumberAndActualStartTimestampBetweenAndActivityStatusInAndIsActiveIsTrue(vehicleNumber,
                        startTime, endTime, statuses);
    }

    /**
     * Only sequence-0 plans are used, so each activity appears under a tracking id once for its
     * starting point on that vehicle trip.
     */
    @Override
    public Map<Long, List<PilotActivity>> getTrackingIdToPilotActivityMap(List<Long> trackingIds) {
        List<PilotActivityPlan> activityPlans = activityPlanService.getActivityPlansForTrackingIdListAndStopSeq0(trackingIds);
        List<Long> activityIds =
                activityPlans.stream().map(PilotActivityPlan::getPilotActivityId).collect(Collectors.toList());
        Map<Long, PilotActivity> idToActivityMap = getIdToActivityMap(activityIds);
        return createTrackingIdToPilotActivityMap(activityPlans, idToActivityMap);
    }

    /**
     * A tracking id with several plans gets one list entry per plan, in the order of the given
     * plans.
     */
    @Override
    public Map<Long, List<PilotActivity>> createTrackingIdToPilotActivityMap(List<PilotActivityPlan> activityPlans,
            Map<Long, PilotActivity> idToActivityMap) {
        Map<Long, List<PilotActivity>> trackingIdToPilotActivityMap = new HashMap<>();
        activityPlans.forEach(activityPlan -> ListConversionUtils.addToListForKeyInMap(trackingIdToPilotActivityMap,
                activityPlan.getVehicleNodeTrackingId(), idToActivityMap.get(activityPlan.getPilotActivityId())));
        return trackingIdToPilotActivityMap;
    }

    /**
     * Plans are re-read after the change. Only a move to COMPLETED triggers work, which is
     * creating the activity for the next vehicle hop. Any other status is only logged.
     */
    @Override
    public void afterActivityStateChangeAsync(PilotActivity pilotActivity, ActivityStatus oldStatus,
            ActivityStatus newStatus) {
        log.info("Activity state change {} -> {}, Pilot Activity : {}", oldStatus, newStatus, pilotActivity);
        List<PilotActivityPlan> updatedPlans = activityPlanService
                .findAllActivePlanByPilotActivityId(pilotActivity.getId());
        switch (newStatus) {
            case COMPLETED :
                autoActivityCreationOnPilotActivityEndService.createActivityForNextVehicleHop(pilotActivity,
                        updatedPlans);
                break;
        }
    }

    /**
     * Sorts the given list in place, earliest expected start first. Collections.sort is stable, so
     * activities with equal start times keep their relative order.
     */
    @Override
    public void sortPilotActivityByExpectedStartTime(List<PilotActivity> activityList) {
        Collections.sort(activityList, new Comparator<PilotActivity>() {

            public int compare(PilotActivity p1, PilotActivity p2) {
                if (p1.getExpectedStartTimestamp().getMillis() < p2.getExpectedStartTimestamp().getMillis()) {
                    return -1;
                }
                if (p1.getExpectedStartTimestamp().getMillis() > p2.getExpectedStartTimestamp().getMillis()) {
                    return 1;
                }
                return 0;
            }
        });
    }

    /**
     * Only active activities are returned.
     */
    @Override
    public List<PilotActivity> getPilotActivitiesByDutyIdIn(List<Long> dutyIds) {
        return pilotActivityRepository.findByPilotDutyIdInAndIsActive(dutyIds, TRUE);
    }

}
