/*
 * Builds the single activity card that the pilot app shows for a duty. It chooses one current
 * pilot activity from the duty's planned, in-progress and completed activities, and can join it
 * with the other activities on the same vehicle into one renumbered plan. getActivities drives the
 * flow: getLatestPilotTripByDutyId chooses and merges, setActions picks the next action through
 * one of two selectors, and later steps rewrite or add to that action for handover, destination
 * warehouse, warehouse contacts and e-way bills. The DTO is changed in place, and several of those
 * later steps read actions.get(0), so the order of calls in getActivities matters.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.constants.PilotAppConstants;
import com.dortavik.prime.tracking.pilot.common.converter.PilotActivityConverter;
import com.dortavik.prime.tracking.pilot.common.dto.CwhPersonInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppActionDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppActivityDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppActivityPlanDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppDutyDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppFeatureDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotEwayBillDetails;
import com.dortavik.prime.tracking.pilot.common.dto.app.TripPilotDTO;
import com.dortavik.prime.tracking.pilot.common.dto.handover.PilotAppHandoverActionDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.CustomVehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.LinehaulTripDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.VehicleInfoDTO;
import com.dortavik.prime.tracking.pilot.common.enums.EWayBillGeneratedTicketType;
import com.dortavik.prime.tracking.pilot.common.enums.HistoryTriggerSource;
import com.dortavik.prime.tracking.pilot.common.enums.PilotAppNotificationType;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.enums.UserRole;
import com.dortavik.prime.tracking.pilot.common.enums.app.EwayAction;
import com.dortavik.prime.tracking.pilot.common.enums.handover.VehicleAssetHandoverStatus;
import com.dortavik.prime.tracking.pilot.common.enums.handover.VehicleAssetHandoverType;
import com.dortavik.prime.tracking.pilot.common.enums.node.NodeStatus;
import com.dortavik.prime.tracking.pilot.common.enums.payout.DetentionType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotAppPodType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;
import com.dortavik.prime.tracking.pilot.common.enums.translation.SupportedLanguage;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.QRCode;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Translation;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Vehicle;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.EWayBill;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotAction;
import com.dortavik.prime.tracking.pilot.common.service.ActivityActionValidation;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.ClientWarehouseService;
import com.dortavik.prime.tracking.pilot.common.service.EwayBillService;
import com.dortavik.prime.tracking.pilot.common.service.NodeWaitTimeEstimateService;
import com.dortavik.prime.tracking.pilot.common.service.PilotActionService;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.QRCodeService;
import com.dortavik.prime.tracking.pilot.common.service.TranslationService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTrackingTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppActivityService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppEWayBillService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppLocationService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppNotificationService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppPodService;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.dto.CwhLeftActionInputData;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.dto.CwhLeftActionOutputData;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.dto.TripEndInputData;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.dto.TripEndOutputData;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.service.CwhLeftActionService;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.service.DocumentActionService;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.service.TripEndInfoActionService;
import com.dortavik.prime.tracking.pilot.common.service.handover.VehicleAssetHandoverService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.enums.AllocationEnums;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.ExtendedTrackingDtoV2;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.VehicleCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.PilotPoolCacheService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.VehiclePoolCacheService;
import com.dortavik.prime.tracking.pilot.common.util.Constants;
import com.dortavik.prime.tracking.pilot.common.util.HttpRequestUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring service whose collaborators are all field-injected. The notification service is injected
 * as a lazy proxy, so the real bean is looked up on first use rather than when this bean is built.
 */
@Service
@Slf4j
public class PilotAppActivityServiceImpl implements PilotAppActivityService {

    /**
     * Reads e-way bill rows by vehicle node tracking id, both for the action blocker flag and for
     * the two e-way bill action rewriters.
     */
    @Autowired
    EwayBillService ewayBillService;

    @Autowired
    PilotAppEWayBillService pilotAppEWayBillService;

    @Autowired private ActivityService activityService;
    @Autowired private QRCodeService qrCodeService;
    @Autowired private PilotActivityConverter pilotActivityConverter;
    @Autowired private ActivityPlanService activityPlanService;
    @Autowired private PilotAppLocationService locationService;
    @Autowired private ActivityActionValidation activityActionValidation;
    @Autowired private VehicleTrackingTriggerService vehicleTrackingService;
    @Autowired private UserService userService;
    @Autowired private VehicleService vehicleService;
    @Lazy @Autowired private PilotAppNotificationService pilotAppNotificationService;
    @Autowired private PilotAppPodService pilotAppPodService;
    @Autowired private NodeWaitTimeEstimateService nodeWaitTimeEstimateService;
    @Autowired private PrimePropertyService primePropertyService;
    @Autowired private PilotActionService pilotActionService;
    @Autowired private PilotPoolCacheService pilotPoolCacheService;
    @Autowired private VehicleAssetHandoverService vehicleAssetHandoverService;
    @Autowired private ClientWarehouseService clientWarehouseService;
    @Autowired private DocumentActionService documentActionService;
    @Autowired private CwhLeftActionService cwhLeftActionService;
    @Autowired private TranslationService translationService;
    @Autowired private VehiclePoolCacheService vehiclePoolCacheService;
    @Autowired private TripEndInfoActionService tripEndInfoActionService;

    /**
     * First argument to QRCodeService.getQRCode. Vehicle QR codes are looked up by vehicle number,
     * and hub QR codes by the activity's end node id turned into a string.
     */
    private static final String VEHICLE_TABLE_NAME = "Vehicle";
    private static final String HUB_TABLE_NAME = "Hub";

    /**
     * Picks one activity for a pilot by priority. First comes the earliest-completed activity that
     * ends at a client warehouse and whose last plan point needs a mandatory POD. Next comes the
     * earliest-started in-progress activity with no manual completion. Then comes a planned
     * activity starting at the pilot's cached current node, or else the planned one with the
     * lowest id. Last comes the most recently completed activity. Returns null when the duty id is
     * null or no activities exist.
     */
    @Override
    public PilotActivity getLatestActivityForPilotByDutyId(Long dutyId, List<PilotActivity> activities,
                                                           Long pilotId) {
        if (null == dutyId) {
            return null;
        }
        // Get Activities List
        if (CollectionUtils.isEmpty(activities)) {
            // A null or empty list makes the method fetch the duty's activities itself, so a
            // caller cannot ask it to work on an empty set.
            activities =
                    activityService.getPilotActivitiesByDutyAndStatusIn(dutyId,
                            Arrays.asList(ActivityStatus.PLANNED, ActivityStatus.IN_PROGRESS, ActivityStatus.COMPLETED));
        }
        if (CollectionUtils.isEmpty(activities)) {
            return null;
        }
        // Each activity falls into at most one of the three lists, and other statuses are dropped.
        // The equals call on the status means each activity must have a non-null status here.
        PilotActivity activity = null;
        // Separate Activities by their current status.
        List<PilotActivity> completedActivities =
                activities.stream().filter(x -> x.getActivityStatus().equals(ActivityStatus.COMPLETED))
                        .collect(Collectors.toList());
        List<PilotActivity> inprogressActivities =
                activities.stream().filter(x -> x.getActivityStatus().equals(ActivityStatus.IN_PROGRESS))
                        .collect(Collectors.toList());
        List<PilotActivity> plannedActivities =
                activities.stream().filter(x -> x.getActivityStatus().equals(ActivityStatus.PLANNED))
                        .collect(Collectors.toList());
        // Only planned activities go through the tentative-plan filter; completed and in-progress
        // ones are always considered.
        plannedActivities = filterByTentativePlan(plannedActivities);
        // Completed activities are checked for a mandatory POD
        if (!CollectionUtils.isEmpty(completedActivities)) {
            // order completed list by ascending completion time
            Collections.sort(completedActivities, new Comparator<PilotActivity>() {
                // Orders by actual completion time, ascending. Every completed activity must have
                // that time set, or getMillis throws.
                public int compare(PilotActivity p1, PilotActivity p2) {
                    if (p1.getActualCompletionTime().getMillis() < p2.getActualCompletionTime().getMillis())
                        return -1;
                    if (p1.getActualCompletionTime().getMillis() > p2.getActualCompletionTime().getMillis())
                        return 1;
                    return 0;
                }
            });
            // Walks from the oldest completion forward and stops at the first warehouse-ending
            // activity whose highest-sequence plan point needs a mandatory POD. That activity is
            // then returned ahead of any in-progress work.
            for (PilotActivity a : completedActivities) {
                if (a.getEndNodeType() == NodeType.CLIENT_WAREHOUSE) {
                    // Only the last plan point (the highest node sequence) of the activity is
                    // checked for a POD requirement.
                    PilotActivityPlan pilotActivityPlan = activityPlanService
                            .getMaxSequencePlanForActivityId(a.getId());
                    if (null != pilotActivityPlan) {
                        PilotAppPodType pilotAppPodType = pilotAppPodService.
                                getPodTypeIfRequired(pilotActivityPlan.getVehicleNodeTrackingId());
                        if (null != pilotAppPodType && pilotAppPodType == PilotAppPodType.POD_MANDATORY) {
                            activity = a;
                            break;
                        }
                    }
                }
            }
        }
        if (activity == null && !CollectionUtils.isEmpty(inprogressActivities)) {
            //order inprogress list by ascending start time
            Collections.sort(inprogressActivities, new Comparator<PilotActivity>() {
                // Orders by actual start time, ascending, so every in-progress activity must have
                // a start timestamp.
                public int compare(PilotActivity p1, PilotActivity p2) {
                    if (p1.getActualStartTimestamp().getMillis() < p2.getActualStartTimestamp().getMillis())
                        return -1;
                    if (p1.getActualStartTimestamp().getMillis() > p2.getActualStartTimestamp().getMillis())
                        return 1;
                    return 0;
                }
            });
            for (PilotActivity a : inprogressActivities) {
                // An in-progress activity that already has a manual completion timestamp is
                // skipped in favour of a later-started one.
                if (a.getManualCompletionTimestamp() == null) {
                    activity = a;
                    break;
                }
            }
        }
        if (activity == null && !CollectionUtils.isEmpty(plannedActivities)) {
            // The pilot cache entry must exist here; its current node is matched against each
            // planned activity's start node using NodeDto equals.
            PilotCacheObject pilotStates = pilotPoolCacheService.get(pilotId, true);
            NodeDto nextAvailableNode = pilotStates.getCurrentNodeDto();
            // The orElse argument is always evaluated, so the lowest id is computed even when a
            // node match exists. Example: planned ids 7, 4 and 9, where only 9 starts at the
            // current node, gives 9; with no match it gives 4.
            activity = plannedActivities.stream().filter(x -> x.getStartNode().equals(nextAvailableNode))
                    .findFirst()
                    .orElse(plannedActivities.stream()
                            .min(Comparator.comparing(PilotActivity::getId))
                            .orElse(null)
                    );
        }
        // The completed list is sorted ascending by completion time above, so its last element is
        // the most recently completed activity.
        if (null == activity && !CollectionUtils.isEmpty(completedActivities)) {
            activity = completedActivities.get(completedActivities.size() - 1);
        }
        return activity;
    }

    /**
     * When the tentative-plan hiding flag is on, drops each PLANNED activity whose vehicle's cache
     * entry holds a tentative plan and whose sequence-1 plan point maps to a tracking DTO marked
     * tentative. Every other activity is kept in its original order.
     */
    private List<PilotActivity> filterByTentativePlan(List<PilotActivity> activities) {
        // With the flag off, the caller's own list instance comes back, not a copy.
        if (!AllocationEnums.HIDE_TENTATIVE_PLAN_ON_PILOT_APP.booleanValue()) {
            return activities;
        }
        // Distinct non-null vehicle numbers allow one batch cache lookup instead of one per
        // activity.
        List<String> vehicleNumbers = activities.stream()
                .map(PilotActivity::getVehicleNumber)
                .filter(Objects::nonNull)
                .distinct()
                .collect(Collectors.toList());
        // No activity has a vehicle number, so nothing can be tentative; a copy of the input is
        // returned.
        if (CollectionUtils.isEmpty(vehicleNumbers)) {
            return new ArrayList<>(activities);
        }
        Map<String, VehicleCacheObject> cacheMap = vehiclePoolCacheService.get(vehicleNumbers, true);
        List<PilotActivity> result = new ArrayList<>(activities.size());
        for (PilotActivity activity : activities) {
            // All four conditions must hold before the plan is inspected. A vehicle missing from
            // the cache map keeps its activity.
            if (null != activity.getVehicleNumber()
                    && cacheMap.containsKey(activity.getVehicleNumber())
                    && cacheMap.get(activity.getVehicleNumber()).containsTentative()
                    && ActivityStatus.PLANNED.equals(activity.getActivityStatus())) {
                // One plan query runs for each activity that reaches this point, so a vehicle with
                // many tentative candidates costs several lookups.
                List<PilotActivityPlan> plan = activityPlanService
                        .findAllActivePlanByPilotActivityId(activity.getId());
                PilotActivityPlan activityPlan = plan.stream()
                        .filter(p -> p.getNodeSequence() == 1).findAny().orElse(null);
                // An activity with no active plan point at sequence 1 cannot be shown to be
                // tentative, so it is kept.
                if (null == activityPlan) {
                    result.add(activity);
                } else {
                    VehicleCacheObject cacheObject = cacheMap.get(activity.getVehicleNumber());
                    ExtendedTrackingDtoV2 trackingDto = cacheObject
                            .getTrackingDto(activityPlan.getVehicleNodeTrackingId());
                    // Boolean.TRUE.equals treats a null tentative flag as not tentative, and a
                    // missing tracking DTO also keeps the activity.
                    if (null != trackingDto && Boolean.TRUE.equals(trackingDto.getTentativePlan())) {
                        log.info("skipping tentative activity {}", activity.getId());
                    } else {
                        result.add(activity);
                    }
                }
            } else {
                result.add(activity);
            }
        }
        return result;
    }

    /**
     * A simpler pick with no POD check and no tentative filtering. It takes the latest-started
     * in-progress activity; otherwise a planned activity starting at the pilot's cached current
     * node; otherwise the latest-completed activity from the whole list. Returns null only for a
     * null duty id or when there are no activities.
     */
    @Override
    public PilotActivity getLatestActivityByDutyId(Long dutyId, List<PilotActivity> activities) {
        if (null == dutyId) {
            return null;
        }
        // Get Activities List
        if (CollectionUtils.isEmpty(activities)) {
            activities =
                    activityService.getPilotActivitiesByDutyAndStatusIn(dutyId,
                            Arrays.asList(ActivityStatus.PLANNED, ActivityStatus.IN_PROGRESS, ActivityStatus.COMPLETED));
        }
        if (CollectionUtils.isEmpty(activities)) {
            return null;
        }
        PilotActivity activity = null;
        // Separate Activities by their current status.
        List<PilotActivity> inprogressActivities =
                activities.stream().filter(x -> x.getActivityStatus().equals(ActivityStatus.IN_PROGRESS))
                        .collect(Collectors.toList());
        List<PilotActivity> plannedActivities =
                activities.stream().filter(x -> x.getActivityStatus().equals(ActivityStatus.PLANNED))
                        .collect(Collectors.toList());
        // Keeps the activity with the greatest start time. A pair is compared only when both have
        // a start time, so a first element with no start time stays chosen. Example: starts of
        // 10:00 then 11:00 choose the second.
        if (!CollectionUtils.isEmpty(inprogressActivities)) {
            activity = inprogressActivities.get(0);
            for (PilotActivity a : inprogressActivities) {
                if (activity.getActualStartTimestamp() != null && a.getActualStartTimestamp() != null) {
                    if (activity.getActualStartTimestamp().getMillis() < a.getActualStartTimestamp().getMillis())
                        activity = a;
                }
            }
        } else if (!CollectionUtils.isEmpty(plannedActivities)) {
            // The pilot id comes from the first planned activity, and that pilot's cache entry
            // must exist.
            Long pilotId = plannedActivities.get(0).getPilotId();
            PilotCacheObject pilotStates = pilotPoolCacheService.get(pilotId, true);
            // Unlike getLatestActivityForPilotByDutyId, no lowest-id fallback is used here; a miss
            // leaves null and falls to the completion-time pick below.
            activity =
                    plannedActivities.stream().filter(x -> x.getStartNode().equals(pilotStates.getCurrentNodeDto()))
                            .findFirst().orElse(null);
        }
        // Scans every activity, whatever its status, starting from the last element. It replaces
        // the current choice only when both have completion times and the other is later. If
        // nothing has a completion time, the last list element is returned.
        if (activity == null) {
            activity = activities.get(activities.size() - 1);
            for (PilotActivity a : activities) {
                if (activity.getActualCompletionTime() != null && a.getActualCompletionTime() != null) {
                    if (activity.getActualCompletionTime().getMillis() < a.getActualCompletionTime().getMillis())
                        activity = a;
                }
            }
        }
        return activity;
    }

    /**
     * Fetches the duty's activities, filters tentative plans, and chooses the activity. It returns
     * null when nothing is found or it should not be shown yet. It then wraps the activity in a
     * PilotAppTrip, merging same-vehicle activities into one plan when more than one exists.
     */
    private PilotAppTrip getLatestPilotTripByDutyId(Long dutyId, Long pilotId) {
        List<PilotActivity> activities =
                activityService.getPilotActivitiesByDutyAndStatusIn(dutyId,
                        Arrays.asList(ActivityStatus.PLANNED, ActivityStatus.IN_PROGRESS, ActivityStatus.COMPLETED));
        // If this filter empties the list, getLatestActivityForPilotByDutyId fetches again from
        // the database and filters only the planned part.
        activities = filterByTentativePlan(activities);
        PilotActivity activity = getLatestActivityForPilotByDutyId(dutyId, activities, pilotId);
        log.info("latestActivityForPilotByDutyId {}", activity);
        if (activity == null)
            return null;
        // Activities created by the system user that start at a pitstop and lie outside the
        // arrival window are hidden, and the app then gets no activity.
        if (!isActivityEligibleToShow(activity))
            return null;
        String vehicleNumber = activity.getVehicleNumber();
        // A manually completed activity with no vehicle produces no trip.
        if (vehicleNumber == null && activity.getManualCompletionTimestamp() != null) {
            return null;
        }
        // A pitstop-to-pitstop activity is shown alone, with no merged plan and waitAtCwh false.
        if (activity.getStartNodeType() == NodeType.PITSTOP && activity.getEndNodeType() == NodeType.PITSTOP) {
            return new PilotAppTrip(activity, null, false);
        }

        // Pitstop-to-pitstop legs on the same vehicle stay out of the merge. An activity with no
        // vehicle number matches nothing, so the list is empty.
        List<PilotActivity> sameVehicleActivities = new ArrayList<>();
        for (PilotActivity pa : activities) {
            if (pa.getVehicleNumber() != null && pa.getVehicleNumber().equals(vehicleNumber)
                    && (pa.getStartNodeType() != NodeType.PITSTOP || pa.getEndNodeType() != NodeType.PITSTOP)) {
                sameVehicleActivities.add(pa);
            }
        }
        // Only the shown activity runs on this vehicle, or it has none, so nothing is merged;
        // waitAtCwh follows its manual completion.
        if (sameVehicleActivities.size() <= 1) {
            if (activity.getManualCompletionTimestamp() != null) {
                return new PilotAppTrip(activity, null, true);
            } else {
                return new PilotAppTrip(activity, null, false);
            }
        }

        // The list holds at least two activities here, so merge never hits its empty-input branch
        // on this path.
        return merge(activity, sameVehicleActivities);

    }

    /**
     * Result of trip selection. plan is null when the activity's own active plan should be
     * displayed, and otherwise holds the merged plan. This is an inner class, so each instance
     * also keeps a reference to the enclosing service.
     */
    @Getter
    @Setter
    @ToString
    public class PilotAppTrip {

        private PilotActivity activity;
        private List<PilotActivityPlan> plan;
        /**
         * The default is always overwritten by the constructor, which is the only one declared.
         */
        private boolean waitAtCwh = false;

        PilotAppTrip(PilotActivity activity, List<PilotActivityPlan> plan, boolean waitAtCwh) {
            this.activity = activity;
            this.plan = plan;
            this.waitAtCwh = waitAtCwh;
        }

    }

    /**
     * Orders the same-vehicle activities as completed (by completion time), then in-progress (by
     * start time), then planned ones chained end-to-start. It concatenates their plans into one
     * list numbered from 0. waitAtCwh is true only when the selected activity is manually
     * completed and does not end at a pitstop.
     */
    private PilotAppTrip merge(PilotActivity activity, List<PilotActivity> activitiesToMerge) {
        PilotActivity lastAddedActivity = null;
        if (CollectionUtils.isEmpty(activitiesToMerge)) {
            return null;
        }
        List<Long> activityIds =
                activitiesToMerge.stream().map(PilotActivity::getId).collect(Collectors.toList());
        // One batch plan lookup for all activities; an activity missing from the map is loaded on
        // its own in the loop below.
        Map<Long, List<PilotActivityPlan>> planMap =
                activityPlanService.getActivityIdToPlanMap(new ArrayList<>(activityIds), Boolean.FALSE);
        List<PilotActivity> orderedActivities = new ArrayList<>();
        //completed case
        List<PilotActivity> completedActivities =
                activitiesToMerge.stream().filter(x -> x.getActivityStatus().equals(ActivityStatus.COMPLETED))
                        .collect(Collectors.toList());
        // Completion and start times must be set on every activity sorted below, or getMillis
        // throws.
        if (!CollectionUtils.isEmpty(completedActivities)) {
            // order completed list by ascending completion time
            Collections.sort(completedActivities, new Comparator<PilotActivity>() {
                public int compare(PilotActivity activity1, PilotActivity activity2) {
                    if (activity1.getActualCompletionTime().getMillis() < activity2.getActualCompletionTime()
                            .getMillis())
                        return -1;
                    if (activity1.getActualCompletionTime().getMillis() == activity2.getActualCompletionTime()
                            .getMillis())
                        return 0;
                    return 1;
                }
            });
            orderedActivities.addAll(completedActivities);
            // The tail of the ordered chain; planned activities are attached after whichever
            // completed or in-progress activity was added last.
            lastAddedActivity = completedActivities.get(completedActivities.size() - 1);
        }
        //in_progress Case
        List<PilotActivity> inprogressActivities =
                activitiesToMerge.stream().filter(x -> x.getActivityStatus().equals(ActivityStatus.IN_PROGRESS))
                        .collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(inprogressActivities)) {
            //order inprogress list by ascending start time
            Collections.sort(inprogressActivities, new Comparator<PilotActivity>() {
                public int compare(PilotActivity activity1, PilotActivity activity2) {
                    if (activity1.getActualStartTimestamp().getMillis() < activity2.getActualStartTimestamp()
                            .getMillis())
                        return -1;
                    if (activity1.getActualStartTimestamp().getMillis() == activity2.getActualStartTimestamp()
                            .getMillis())
                        return 0;
                    return 1;
                }
            });
            orderedActivities.addAll(inprogressActivities);
            lastAddedActivity = inprogressActivities.get(inprogressActivities.size() - 1);
        }
        //planned case
        List<PilotActivity> plannedActivities =
                activitiesToMerge.stream().filter(x -> x.getActivityStatus().equals(ActivityStatus.PLANNED))
                        .collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(plannedActivities)) {

            List<PilotActivity> orderedPlannedActivity = new ArrayList<>();
            int fetchedSize = 0;
            // With no completed or in-progress activity, the chain starts from the selected
            // activity itself, counted as already fetched.
            if (lastAddedActivity == null) {
                lastAddedActivity = activity;
                fetchedSize = 1;
                orderedPlannedActivity.add(activity);
            }
            int activitySize = plannedActivities.size();
            // Each pass scans all planned activities and appends any whose start node equals the
            // current tail's end node; the tail moves within the pass. Example: tail ends at X,
            // with P1 X→Y, P2 Y→Z and P3 Q→R. One pass adds P1 and P2, the next adds nothing, and
            // P3 is left out of the merge.
            while (fetchedSize < activitySize) {
                boolean isActivityFetched = false;
                for (PilotActivity pa : plannedActivities) {
                    if (!orderedPlannedActivity.contains(pa)
                            && pa.getStartNode().equals(lastAddedActivity.getEndNode())) {
                        fetchedSize++;
                        orderedPlannedActivity.add(pa);
                        isActivityFetched = true;
                        lastAddedActivity = orderedPlannedActivity.get(orderedPlannedActivity.size() - 1);
                    }
                }
                // Stops once a pass attaches nothing, so activities that do not connect to the
                // chain never loop forever.
                if (!isActivityFetched) {
                    break;
                }
            }
            orderedActivities.addAll(orderedPlannedActivity);
        }
        List<PilotActivityPlan> newPlan = new ArrayList<>();
        for (PilotActivity pa : orderedActivities) {
            List<PilotActivityPlan> plan = planMap.get(pa.getId());
            if (plan == null) {
                plan = activityPlanService.findAllPlanByPilotActivityId(pa.getId());
            }
            // Sorts the plan list in place, whether it came from the batch map or the single
            // lookup.
            plan.sort(Comparator.comparing(PilotActivityPlan::getNodeSequence));
            int i = 0;
            // Each row is rebuilt through the PilotActivityPlan(plan, activityId) constructor
            // before its sequence is rewritten below.
            List<PilotActivityPlan> plansCopy =
                    plan.stream().map(p1 -> new PilotActivityPlan(p1, p1.getPilotActivityId()))
                            .collect(Collectors.toList());
            for (PilotActivityPlan p : plansCopy) {
                // Only the first point of each later activity can join the previous activity's
                // last point. They join when node id and type match and the new point has a manual
                // out time. Example: [H, C] followed by [C(out), F] gives H 0, C 1 marked LEFT, F
                // 2. Without the out time it gives H, C, C, F as 0 to 3.
                if (i == 0 && newPlan.size() != 0) {
                    PilotActivityPlan lastPlan = newPlan.get(newPlan.size() - 1);
                    if (lastPlan.getNodeId().equals(p.getNodeId())
                            && lastPlan.getNodeType() == p.getNodeType()
                            && p.getManualOutTimestamp() != null) {
                        lastPlan.setNodeStatus(NodeStatus.LEFT);
                    } else {
                        // The new sequence is the row's index in the merged list, so merged
                        // sequences run 0..n-1 with no gaps.
                        p.setNodeSequence(newPlan.size());
                        newPlan.add(p);
                    }
                } else {
                    p.setNodeSequence(newPlan.size());
                    newPlan.add(p);
                }
                i++;
            }
        }
        // The selected activity alone decides waitAtCwh, even when other merged activities are
        // still open.
        if (activity.getManualCompletionTimestamp() != null
                && !NodeType.PITSTOP.equals(activity.getEndNodeType())) {
            return new PilotAppTrip(activity, newPlan, true);
        } else {
            return new PilotAppTrip(activity, newPlan, false);
        }
    }

    /**
     * Returns a one-element list with the card for the duty's current trip, or null when the duty
     * is null or no trip qualifies. The actions are worked out on the selected activity's own
     * plan, while the displayed plan may be the merged one.
     */
    @Override
    public List<PilotAppActivityDTO> getActivities(PilotDuty duty, PilotAppDutyDTO dto, Integer appBuildNumber,
                                                   SupportedLanguage language, Boolean isMileageUstaadEnabled) {
        if (null == duty) {
            return null;
        }
        PilotAppTrip pilotTrip = getLatestPilotTripByDutyId(duty.getId(), duty.getPilotId());
        if (null == pilotTrip) {
            return null;
        }
        log.info("pilot trip is {}", pilotTrip.toString());
        List<PilotAppActivityDTO> activityDTOs = new ArrayList<>();
        PilotAppActivityDTO activityDTO = pilotActivityConverter.convert(pilotTrip.getActivity());
        // The status shown comes from manual timestamps, not the stored status. With neither set
        // it is PLANNED, with only a start it is IN_PROGRESS, and any completion makes it
        // COMPLETED, even without a start.
        if (pilotTrip.getActivity().getManualStartTimestamp() == null && pilotTrip.getActivity()
                .getManualCompletionTimestamp() == null) {
            activityDTO.setStatus(ActivityStatus.PLANNED);
        } else if (pilotTrip.getActivity().getManualCompletionTimestamp() == null) {
            activityDTO.setStatus(ActivityStatus.IN_PROGRESS);
        } else {
            activityDTO.setStatus(ActivityStatus.COMPLETED);
        }
        // The activity's own active plan is always loaded. It feeds vehicle info, pilot role,
        // co-pilots, actions and handover even when a merged plan is displayed.
        List<PilotActivityPlan> plan =
                activityPlanService.findAllActivePlanByPilotActivityId(pilotTrip.getActivity().getId());
        // getPlan also registers each point in the DTO's location map through the location
        // service.
        if (CollectionUtils.isEmpty(pilotTrip.getPlan())) {
            activityDTO.setPlan(getPlan(plan, dto.getLocationMap()));
        } else {
            activityDTO.setPlan(getPlan(pilotTrip.getPlan(), dto.getLocationMap()));
        }
        activityDTO.setWaitAtCwh(pilotTrip.isWaitAtCwh());
        setVehicleInfo(activityDTO, plan);
        if (!CollectionUtils.isEmpty(plan)) {
            // The first active plan row decides the pilot's role. A PRIMARY pilot is always marked
            // as driving, and other roles copy the activity's drivingPilot value.
            PilotActivityPlan iplan = plan.get(0);
            activityDTO.setPilotRole(iplan.getPilotRole());
            activityDTO.setPilots(getCoPilots(plan));
            // setActions reads the pilots list and drivingPilot set here, so this block must run
            // before it.
            if (iplan.getPilotRole() == PilotRole.PRIMARY) {
                activityDTO.setDrivingPilot(Boolean.TRUE);
            } else {
                activityDTO.setDrivingPilot(pilotTrip.getActivity().getDrivingPilot());
            }
        }

        // Computed once and used twice: it turns off the QR scan in the action selectors and turns
        // on the handover action step.
        boolean enableHandover =
                vehicleAssetHandoverService.isEligibleForHandover(pilotTrip.getActivity(), plan);
        log.info("P2P Handover:: isEligibleForHandover:: {} :: Pilot Activity:: {}", enableHandover,
                pilotTrip.getActivity());

        // The pilot's user record must exist; its id and current location feed the POD feature
        // check.
        User user = userService.findById(duty.getPilotId());
        boolean isDocumentFeatureEnabled = pilotAppPodService
                .isPilotAppPodEnabled(user.getId(), user.getCurrentLocation(), pilotTrip.getActivity());

        log.info("isDocumentFeatureEnabled:: {} :: Pilot Activity:: {}", isDocumentFeatureEnabled,
                pilotTrip.getActivity());

        setActions(pilotTrip.getActivity(), activityDTO, plan, enableHandover,
                isDocumentFeatureEnabled, appBuildNumber, language, isMileageUstaadEnabled);

        // Must run after setActions because it inserts handover actions around the ACTIVITY_START
        // or ACTIVITY_END action it finds there.
        validateAndAddHandoverActionV2(pilotTrip.getActivity(), activityDTO, plan, enableHandover);

        // Both calls below look only at the first action, after handover insertion has possibly
        // put a handover action first.
        setTripDestinationCWH(activityDTO);
        setCWHPoc(activityDTO);

        // The blocker check uses the pilot's parent hub and the app build number.
        setBlockerForEwayBill(userService.getUserDto(duty.getPilotId()).getParentHub(), appBuildNumber,
                activityDTO);

        activityDTOs.add(activityDTO);
        return activityDTOs;
    }

    /**
     * Used only when the document action feature is off for this hub and build. It sets
     * actionBlock on ACTIVITY_START or ACTIVITY_PLAN_LEFT cards from the first e-way bill of the
     * first action's tracking id. Other action types keep their flag unchanged.
     */
    private void setBlockerForEwayBill(String hub, Integer buildNumber, PilotAppActivityDTO pilotAppActivityDTO) {
        log.info("setCWHPoc from pilotAppActionDTO {}", pilotAppActivityDTO);
        if (null == pilotAppActivityDTO || CollectionUtils.isEmpty(pilotAppActivityDTO.getActions())) {
            log.info("No action on current activity");
            return;
        }
        PilotAppActionDTO pilotAppActionDTO = pilotAppActivityDTO.getActions().get(0);
        log.info("Action on activity pilotAppActionDTO {}", pilotAppActionDTO);
        PilotDutyActionType pdActionype = pilotAppActionDTO.getActionType();
        log.info("Pd action pdActionype {}", pdActionype);
        if (null == pdActionype)
            return;

        // The feature DTO here is built from build number and hub only, while setActions also
        // passes the pilot id.
        if (!documentActionService.isActionEnabled(PilotAppFeatureDto.builder()
                .buildNumber(buildNumber)
                .hubCode(hub)
                .build())) {
            // Starting at true means a tracking id with no e-way bills leaves the card unblocked.
            boolean isPlanUpdated = true;
            List<EWayBill> eWayBills = ewayBillService
                    .getEwayBillByVntId(pilotAppActionDTO.getVehicleNodeTrackingId());

            // Only the first returned bill is checked. A ticket type of TICKET_OPEN or
            // INCORRECT_LOADING blocks the action, and the ticket type must be non-null.
            if (!CollectionUtils.isEmpty(eWayBills) && (eWayBills.get(0).getTicketType()
                    .equals(EWayBillGeneratedTicketType.TICKET_OPEN) || eWayBills.get(0).getTicketType()
                    .equals(EWayBillGeneratedTicketType.INCORRECT_LOADING))) {
                isPlanUpdated = false;
            }
            // Example: first action ACTIVITY_START and first bill TICKET_OPEN gives actionBlock
            // true; with no bills it gives actionBlock false.
            if (new HashSet<>(Arrays.asList(PilotDutyActionType.ACTIVITY_START,
                    PilotDutyActionType.ACTIVITY_PLAN_LEFT)).contains(pdActionype)) {
                log.info("setting up action block flag  !isPlanUpdated {}", !isPlanUpdated);
                pilotAppActivityDTO.setActionBlock(!isPlanUpdated);
            }
            log.info("verify Ewaybill information information mobile number eWayBills {}",
                    eWayBills);
        }
    }

    /**
     * Attaches warehouse contact phone numbers to every client-warehouse point of the displayed
     * plan. It does nothing when there are no actions, the first action has no type, or the plan
     * is empty.
     */
    private void setCWHPoc(PilotAppActivityDTO pilotAppActivityDTO) {
        log.info("setCWHPoc from pilotAppActionDTO {}", pilotAppActivityDTO);
        if (null == pilotAppActivityDTO || CollectionUtils.isEmpty(pilotAppActivityDTO.getActions())) {
            log.info("No action on current activity");
            return;
        }
        PilotAppActionDTO pilotAppActionDTO = pilotAppActivityDTO.getActions().get(0);
        log.info("Action on activity pilotAppActionDTO {}", pilotAppActionDTO);
        PilotDutyActionType pdActionype = pilotAppActionDTO.getActionType();
        log.info("Pd action pdActionype {}", pdActionype);
        if (null == pdActionype)
            return;
        List<PilotAppActivityPlanDTO> pilotAppActivityPlanDTO = pilotAppActivityDTO.getPlan();
        if (CollectionUtils.isEmpty(pilotAppActivityPlanDTO)) {
            log.info("No plan on this activity");
            return;
        }
        for (PilotAppActivityPlanDTO p : pilotAppActivityPlanDTO) {
            // Every plan point needs a non-null location type here. Each warehouse point costs one
            // tracking-service call, even when the same warehouse repeats.
            if (p.getLocationType().equals(NodeType.CLIENT_WAREHOUSE)) {
                p.setCwhPersonContacts(getPilotAppCwhPhoneNumbers(p.getLocationId()));
            }
        }
        log.info("PilotAppActivityPlanDTO action pilotAppActivityPlanDTO {}", pilotAppActivityPlanDTO);
    }

    /**
     * Returns the non-empty phone numbers of the warehouse's contact people in their returned
     * order, duplicates included. An empty or null lookup gives an empty list, never null.
     */
    @Override
    public List<String> getPilotAppCwhPhoneNumbers(Long cwhId) {
        List<CwhPersonInfoDto> cwhPersonInfoDtos = vehicleTrackingService.getCwhDetailById(cwhId);
        List<String> numbers = new ArrayList<>();
        if (CollectionUtils.isEmpty(cwhPersonInfoDtos)) {
            log.info("Contact person information getting null or empty");
        } else {
            cwhPersonInfoDtos.forEach(x -> {
                if (null != x.getPhoneNumber() && !x.getPhoneNumber().isEmpty()){
                    numbers.add(x.getPhoneNumber());
                }
            });
        }
        return numbers;
    }

    /**
     * Finds the activities of every pilot whose plan starts at the same vehicle node tracking id
     * as this activity's first active plan row, this activity included. Returns null when the
     * activity has no active plan.
     */
    @Override
    public List<PilotActivity> getCoPilotActivities(Long activityId) {
        List<PilotActivityPlan> plans = activityPlanService.findAllActivePlanByPilotActivityId(activityId);
        List<PilotActivity> coPilotActivities = new ArrayList<>();
        if (CollectionUtils.isEmpty(plans)) {
            return null;
        }
        PilotActivityPlan thisPilotPlan = plans.get(0);
        // With no tracking id there is nothing to share, so only this activity is returned.
        if (thisPilotPlan.getVehicleNodeTrackingId() == null) {
            coPilotActivities.add(activityService.getById(activityId));
            return coPilotActivities;
        }
        // Node sequence 0 matches the first point of each pilot's plan at that tracking id.
        List<PilotActivityPlan> coPilotPlans = activityPlanService
                .getActivityPlanByTrackingIdAndNodeSequence(thisPilotPlan.getVehicleNodeTrackingId(), 0);
        if (!CollectionUtils.isEmpty(coPilotPlans) && coPilotPlans.size() < 1) {
            return null;
        }
        List<Long> coPilotActivityIds =
                coPilotPlans.stream().map(PilotActivityPlan::getPilotActivityId)
                        .collect(Collectors.toList());
        coPilotActivities = activityService.getByIdList(coPilotActivityIds);
        return coPilotActivities;
    }

    /**
     * Builds the list of other pilots sharing this plan's first tracking point. It returns null
     * for an empty plan, a missing tracking id, or exactly one match (only this pilot). An empty
     * match falls through and yields an empty list.
     */
    @Override
    public List<TripPilotDTO> getCoPilots(List<PilotActivityPlan> plans) {
        List<TripPilotDTO> coPilotDtos = new ArrayList<>();
        if (CollectionUtils.isEmpty(plans)) {
            return null;
        }
        PilotActivityPlan thisPilotPlan = plans.get(0);
        if (null == thisPilotPlan.getVehicleNodeTrackingId()) {
            return null;
        }
        List<PilotActivityPlan> coPilotPlans = activityPlanService
                .getActivityPlanByTrackingIdAndNodeSequence(thisPilotPlan.getVehicleNodeTrackingId(), 0);
        if (!CollectionUtils.isEmpty(coPilotPlans) && coPilotPlans.size() < 2) {
            return null;
        }
        List<Long> coPilotActivityIds =
                coPilotPlans.stream().map(PilotActivityPlan::getPilotActivityId)
                        .collect(Collectors.toList());
        List<PilotActivity> coPilotActivities = activityService.getByIdList(coPilotActivityIds);
        // Collectors.toMap throws IllegalStateException if an activity id repeats.
        Map<Long, PilotActivity> activityLookupMap =
                coPilotActivities.stream().collect(Collectors.toMap(x -> x.getId(), x -> x));
        List<Long> coPilotIds =
                coPilotActivities.stream().map(PilotActivity::getPilotId).collect(Collectors.toList());
        // Cached pilot states are fetched in one batch, and only active users are loaded. A pilot
        // missing from either lookup is left out of the result.
        Map<Long, PilotCacheObject> coPilotStateMap = pilotPoolCacheService.get(coPilotIds, true);
        List<User> users = userService.findByIdInAndIsActive(coPilotIds, true);
        Map<Long, User> userLookupMap = users.stream().collect(Collectors.toMap(x -> x.getId(), x -> x));
        for (PilotActivityPlan coPlan : coPilotPlans) {
            // This pilot's own row is skipped by comparing plan ids.
            if (coPlan.getId().equals(thisPilotPlan.getId())) {
                continue;
            }
            TripPilotDTO coPilotDto = new TripPilotDTO();
            PilotActivity activity = activityLookupMap.get(coPlan.getPilotActivityId());
            if (null == activity) {
                continue;
            }
            User pilot = userLookupMap.get(activity.getPilotId());
            if (null == pilot) {
                continue;
            }
            coPilotDto.setId(pilot.getId());
            coPilotDto.setFirstName(pilot.getFirstName());
            // A co-pilot missing from the cache is dropped, even though its id and first name were
            // already set on the discarded DTO.
            if (coPilotStateMap.get(pilot.getId()) == null) {
                continue;
            }
            coPilotDto.setPilotState(coPilotStateMap.get(pilot.getId()).getPilotState());
            coPilotDto.setLastName(pilot.getLastName());
            coPilotDto.setEmpCode(pilot.getEmpCode());
            coPilotDto.setRole(coPlan.getPilotRole());
            // Only a DOUBLE_DRIVER co-pilot gets a QR string, and that string is the activity's
            // vehicle number.
            if (coPilotDto.getRole() == PilotRole.DOUBLE_DRIVER) {
                coPilotDto.setQrString(activity.getVehicleNumber());
            }
            coPilotDto.setContactNo(pilot.getContactNo());
            coPilotDto.setDrivingPilot(activity.getDrivingPilot());
            // A co-pilot counts as scanned once the activity has manually started or completed, or
            // was scanned at start.
            if (activity.getManualStartTimestamp() == null
                    && activity.getManualCompletionTimestamp() == null
                    && !activity.getScannedAtStart()) {
                coPilotDto.setScanned(Boolean.FALSE);
            } else {
                coPilotDto.setScanned(Boolean.TRUE);
            }
            if (activity.getManualCompletionTimestamp() != null) {
                coPilotDto.setEnded(Boolean.TRUE);
            } else {
                coPilotDto.setEnded(Boolean.FALSE);
            }
            coPilotDtos.add(coPilotDto);
        }
        return coPilotDtos;
    }

    /**
     * Maps plan rows to app points in list order. Status comes from manual timestamps: an out time
     * gives LEFT, an in time gives REACHED, and neither gives NOT_REACHED. Each node is also
     * recorded in the caller's location map, which is changed in place.
     */
    @Override
    public List<PilotAppActivityPlanDTO> getPlan(List<PilotActivityPlan> plan, Map locationMap) {
        List<PilotAppActivityPlanDTO> planDto = new ArrayList<>();
        for (PilotActivityPlan p : plan) {
            PilotAppActivityPlanDTO pointDto = new PilotAppActivityPlanDTO();
            pointDto.setLocationId(p.getNodeId());
            pointDto.setLocationType(p.getNodeType());
            pointDto.setSequence(p.getNodeSequence());
            if (p.getManualOutTimestamp() != null) {
                pointDto.setLocationStatus(NodeStatus.LEFT);
            } else if (p.getManualInTimestamp() != null) {
                pointDto.setLocationStatus(NodeStatus.REACHED);
            } else {
                pointDto.setLocationStatus(NodeStatus.NOT_REACHED);
            }
            locationService.updateMap(p.getNodeId(), p.getNodeType(), locationMap);
            planDto.add(pointDto);
        }
        return planDto;
    }

    private void setTripDestinationCWH(PilotAppActivityDTO activityDTO) {
        // Off unless the property is set, because the default passed is false.
        boolean showDestinationCWH = primePropertyService
                .getValueOrDefault(PrimePropertyName.PILOT_APP_ENABLE_DESTINATION_CWH_FEATURE, false, Boolean.class);
        log.info("PILOT_APP_ENABLE_DESTINATION_CWH_FEATURE showDestinationCWH {}", showDestinationCWH);
        if (showDestinationCWH) {
            log.info("activityDTO.getActions() {}", activityDTO);
            if (CollectionUtils.isEmpty(activityDTO.getActions())) {
                return;
            }
            PilotAppActionDTO actionDTO = activityDTO.getActions().get(0);
            // Only a first action of ACTIVITY_PLAN_LEFT, ACTIVITY_EWAY_BILL_SCAN, or
            // ACTIVITY_START at a client warehouse gets the destination address.
            if (actionDTO.getActionType() == PilotDutyActionType.ACTIVITY_PLAN_LEFT
                    || actionDTO.getActionType() == PilotDutyActionType.ACTIVITY_EWAY_BILL_SCAN
                    || (actionDTO.getActionType() == PilotDutyActionType.ACTIVITY_START
                    && actionDTO.getLocationType() == NodeType.CLIENT_WAREHOUSE)) {
                // The address is looked up from the first action's tracking id and stored on the
                // action.
                String cwhAddress =
                        vehicleTrackingService.getDestinationCwhFirstVnt(actionDTO.getVehicleNodeTrackingId());
                actionDTO.setDestinationCWH(cwhAddress);
            }
        }
    }

    /**
     * Adds handover steps when handover is enabled and the activity has a vehicle and is not a dry
     * run. Before the start at a pitstop, it builds a start-handover action from the outgoing
     * handover of the first plan point. After the start and before the end at a pitstop, it builds
     * ACTIVITY_END_HANDOVER from the incoming handover of the last point. Then it rebuilds the
     * action list.
     */
    private void validateAndAddHandoverActionV2(PilotActivity activity, PilotAppActivityDTO activityDTO,
                                                List<PilotActivityPlan> plan, Boolean enableHandover) {
        if(!enableHandover){
            log.info("P2P Handover disabled!");
            return;
        }
        log.info("P2P Handover enabled!");
        if (activity.getVehicleNumber() == null) {
            return;
        }
        // The plan must be non-empty here; only its first row's role is checked.
        if(plan.get(0).getPilotRole() == PilotRole.DRY_RUN) {
            return;
        }

        Long handOverPilotId = null;
        String handoverQrString = null;
        Long handOverId = null;
        VehicleAssetHandoverStatus handoverStatus = null;
        VehicleAssetHandoverType handoverType = null;
        PilotAppActionDTO startHandoverAction = null;
        PilotAppActionDTO endHandoverAction = null;

        // Sorts the caller's plan list in place, so first and last below are the lowest and
        // highest node sequence.
        plan.sort(Comparator.comparing(PilotActivityPlan::getNodeSequence));

        // Any other state, such as an activity that has ended, sets no handover action. The
        // rebuild below still runs and clears handoverId and handoverStatus.
        if (!activityActionValidation.checkHasStarted(activity)) {
            log.info("activity not started case {}", activity.getId());
            if (activity.getStartNodeType() != NodeType.PITSTOP) {
                return;
            }
            Long vntId = plan.get(0).getVehicleNodeTrackingId();

            // current activity outgoing handover
            PilotAppHandoverActionDto pha =
                    vehicleAssetHandoverService.getHandOverDetailsByActivityId(activity, vntId);
            log.info("pha for outgoing activity {}", pha);
            if (pha == null) {
                return;
            }

            // The action type for the start step comes from the handover details rather than a
            // fixed value.
            handoverStatus = pha.getHandoverStatus();
            handoverType = pha.getHandoverType();
            handOverId = pha.getHandoverId();

            startHandoverAction =
                    getActionDTO(0, plan.get(0), pha.getActionType());
            if (handoverType == VehicleAssetHandoverType.PILOT_PILOT) {
                if (pha.isQrCheck()) {
                    handOverPilotId = pha.getFromUser().getId();
                    // Example: vehicle V1 and giving pilot 42 give the QR string "V1-42".
                    handoverQrString = activity.getVehicleNumber() + "-" + handOverPilotId;
                    startHandoverAction.setQrString(handoverQrString);
                }
                startHandoverAction.setQrCheck(pha.isQrCheck());
            } else if (handoverType == VehicleAssetHandoverType.PSE_PILOT) {
                if (pha.isQrCheck()) {
                    // For a PSE handover, the QR string is the vehicle's stored QR text, and stays
                    // null if no QR row exists.
                    QRCode qrCode = qrCodeService.getQRCode(VEHICLE_TABLE_NAME, activity.getVehicleNumber());
                    if (null != qrCode) {
                        handoverQrString = qrCode.getTextEncoded();
                    }
                    startHandoverAction.setQrCheck(pha.isQrCheck());
                    startHandoverAction.setQrString(handoverQrString);
                }
            }
        } else if (!activityActionValidation.checkHasEnded(activity)) {
            // The incoming handover is looked up against the last plan point's tracking id.
            Long vntId = plan.get(plan.size() - 1).getVehicleNodeTrackingId();
            log.info("activity not ended case {}", activity.getId());
            if (activity.getEndNodeType() != NodeType.PITSTOP) {
                return;
            }
            // current activity incoming handover
            PilotAppHandoverActionDto pha =
                    vehicleAssetHandoverService.getHandOverDetailsByActivityId(activity, vntId);
            log.info("pha for incoming activity {}", pha);
            if (pha == null) {
                return;
            }

          if (pha.isQrCheck()) {
                // The QR string joins the vehicle number with this activity's own pilot id, while
                // the handover pilot shown is the receiving user.
                handOverPilotId = pha.getToUser().getId();
                handoverQrString = activity.getVehicleNumber() + "-" + activity.getPilotId();
            }

          endHandoverAction = getActionDTO(0, plan.get(plan.size() - 1), PilotDutyActionType.ACTIVITY_END_HANDOVER);
          endHandoverAction.setQrCheck(pha.isQrCheck());
          endHandoverAction.setQrString(handoverQrString);
        }
        List<PilotAppActionDTO> newActions = new ArrayList<>();
        // If an ACTIVITY_END_TIP action is present, the method returns before any handover action,
        // id or status is set.
        if(!CollectionUtils.isEmpty(activityDTO.getActions()))
        {
            PilotAppActionDTO action =  activityDTO.getActions().stream()
                    .filter(x -> PilotDutyActionType.ACTIVITY_END_TIP.equals(x.getActionType()))
                    .findFirst().orElse(null);
            if(null != action){
                return;
            }
        }
        addHandoverActionInActivityDto(activityDTO, handOverPilotId, handoverQrString, handOverId, handoverStatus,
                startHandoverAction, endHandoverAction, newActions);
    }

    /**
     * Rebuilds the action list. The start handover goes just before each ACTIVITY_START and the
     * end handover just before each ACTIVITY_END, and every action is renumbered 0..n-1. Example:
     * [START] becomes [handover 0, START 1]. The handover pilot is shown only when that user's
     * role equals the PILOT role value.
     */
    private void addHandoverActionInActivityDto(PilotAppActivityDTO activityDTO, Long handOverPilotId,
                                                String handoverQrString, Long handOverId,
                                                VehicleAssetHandoverStatus handoverStatus,
                                                PilotAppActionDTO startHandoverAction,
                                                PilotAppActionDTO endHandoverAction,
                                                List<PilotAppActionDTO> newActions) {
        // The action list must be non-null; both action selectors always return a list.
        for (PilotAppActionDTO action : activityDTO.getActions()) {
            if (action.getActionType() == PilotDutyActionType.ACTIVITY_START && startHandoverAction != null) {
                startHandoverAction.setSequence(newActions.size());
                newActions.add(startHandoverAction);
            } else if (action.getActionType() == PilotDutyActionType.ACTIVITY_END && endHandoverAction != null) {
                endHandoverAction.setSequence(newActions.size());
                newActions.add(endHandoverAction);
            }
            action.setSequence(newActions.size());
            newActions.add(action);

        }
        activityDTO.setActions(newActions);
        activityDTO.setHandoverId(handOverId);
        activityDTO.setHandoverStatus(handoverStatus);
        // A null handover pilot id, such as when no QR check applies, leaves handoverPilot unset.
        if (null != handOverPilotId) {
            TripPilotDTO handoverPilot = new TripPilotDTO();
            User hUser = userService.findById(handOverPilotId);
            if (hUser.getRole() == UserRole.PILOT.getValue()) {
                handoverPilot.setId(hUser.getId());
                handoverPilot.setFirstName(hUser.getFirstName());
                handoverPilot.setLastName(hUser.getLastName());
                handoverPilot.setEmpCode(hUser.getEmpCode());
                handoverPilot.setContactNo(hUser.getContactNo());
                handoverPilot.setQrString(handoverQrString);
                activityDTO.setHandoverPilot(handoverPilot);
            }
        }
    }

    /**
     * Chooses the action selector. When the document action feature is on for the build, pilot and
     * hub, it uses the document-aware V2 selector, otherwise the older one. The chosen list
     * replaces the DTO's actions.
     */
    private void setActions(PilotActivity activity, PilotAppActivityDTO activityDTO,
                            List<PilotActivityPlan> plan,
                            boolean enableHandover, boolean isPodEnabled, Integer appBuildNumber,
                            SupportedLanguage language, Boolean isMileageUstaadEnabled) {
        // Co-pilot presence and the driving flag come from fields getActivities set earlier; a
        // null driving flag counts as not driving.
        boolean hasCopilots = false;
        if (!CollectionUtils.isEmpty(activityDTO.getPilots())) {
            hasCopilots = true;
        }
        Boolean drivingPilot = Boolean.FALSE;
        if (null != activityDTO.getDrivingPilot()) {
            drivingPilot = activityDTO.getDrivingPilot();
        }
        List<PilotAppActionDTO> pilotAppActionDTOList = null;
        log.info("Top : Current plan and activityId {}", plan, activity);
        if(documentActionService.isActionEnabled(PilotAppFeatureDto.builder()
                .buildNumber(appBuildNumber)
                .pilotId(activity.getPilotId())
                .hubCode(userService.getUserDto(activity.getPilotId()).getParentHub())
                .build())){
            pilotAppActionDTOList = getActivityPlanActionV2(plan, activity, hasCopilots,
                    drivingPilot, enableHandover, isPodEnabled, appBuildNumber, language, isMileageUstaadEnabled);
        }else {
            pilotAppActionDTOList = getActivityPlanAction(plan, activity, hasCopilots,
                    drivingPilot, enableHandover, isPodEnabled, appBuildNumber, isMileageUstaadEnabled);
        }
        log.info(" pilot action list fir pilot id {} is {}", activity.getPilotId(), pilotAppActionDTOList.toString());
        activityDTO.setActions(pilotAppActionDTOList);

    }

    /**
     * Older selector. It finds the first plan point not yet completed and maps its position and
     * status to one action: start or start-scan at sequence 0, end at the last sequence, reached
     * or left in between. When every point is complete, it offers a POD upload or an end-tip step.
     * It may then rewrite that action into an e-way bill step.
     */
    private List<PilotAppActionDTO> getActivityPlanAction(List<PilotActivityPlan> plan,
                                                          PilotActivity activity, boolean hasCopilots,
                                                          Boolean drivingPilot,
                                                          boolean enableHandover,
                                                          boolean isPodEnabled, Integer appBuildNumber,
                                                          boolean isMileageUstaadEnabled) {
        List<PilotAppActionDTO> actions = new ArrayList<>();
        PilotActivityPlan currentPlan = null;
        if (CollectionUtils.isEmpty(plan)) {
            return actions;
        }
        // The first point that checkHasCompletedPlan reports as not completed becomes the current
        // point; none found means the whole plan is done.
        for (PilotActivityPlan pap : plan) {
            if (!activityActionValidation.checkHasCompletedPlan(activity, plan, pap.getNodeSequence())) {
                currentPlan = pap;
                break;
            }
        }
        PilotDutyActionType pilotDutyActionType = null;
        boolean scanQR = false;
        boolean askDetentionEstimate = false;
        PilotAppPodType podType = null;
        if (null != currentPlan) {
            // Sequence 0 is the start and plan.size()-1 is the end, so plan sequences are expected
            // to run 0..n-1. Example: three points where sequence 1 is REACHED gives
            // ACTIVITY_PLAN_LEFT.
            if (currentPlan.getNodeSequence() == 0) {
                // A non-driving co-pilot who has already scanned at start gets no action at this
                // point.
                if (!hasCopilots || drivingPilot) {
                    pilotDutyActionType = PilotDutyActionType.ACTIVITY_START;
                    if (!enableHandover
                            && null != activity.getVehicleNumber()
                            && activity.getStartNodeType() == NodeType.PITSTOP) {
                        scanQR = true;
                    }
                    if (currentPlan.getNodeType() == NodeType.CLIENT_WAREHOUSE) {
                        askDetentionEstimate = true;
                    }
                } else {
                    if (activity.getScannedAtStart() == null
                            || activity.getScannedAtStart() == Boolean.FALSE) {
                        pilotDutyActionType = PilotDutyActionType.ACTIVITY_START_SCAN;
                        if (null != activity.getVehicleNumber()
                                && activity.getStartNodeType() == NodeType.PITSTOP) {
                            scanQR = true;
                        }
                    }
                }
            } else if (currentPlan.getNodeSequence() == plan.size() - 1) {
                // The hub QR scan at the end is skipped when handover is enabled, because handover
                // adds its own end step.
                pilotDutyActionType = PilotDutyActionType.ACTIVITY_END;
                if (!enableHandover && null != activity.getEndNodeId()
                        && activity.getEndNodeType() == NodeType.PITSTOP) {
                    scanQR = true;
                }
            } else if (currentPlan.getNodeStatus() == NodeStatus.NOT_REACHED) {
                pilotDutyActionType = PilotDutyActionType.ACTIVITY_PLAN_REACHED;
            } else if (currentPlan.getNodeStatus() == NodeStatus.REACHED) {
                pilotDutyActionType = PilotDutyActionType.ACTIVITY_PLAN_LEFT;
                if (currentPlan.getVehicleNodeTrackingId() != null) {
                    podType = pilotAppPodService.getPodTypeIfRequired(currentPlan.getVehicleNodeTrackingId());
                    // For builds above the e-way bill threshold, POD_MANDATORY always turns
                    // PLAN_LEFT into POD upload. POD_NON_MANDATORY does so only until the pilot
                    // app has logged ACTIVITY_POD_NOT_AVAILABLE for this activity.
                    if(null != appBuildNumber && appBuildNumber > PilotAppConstants.APP_BUILD_NUMBER_BEFORE_EWAY_BILL) {
                        if(null != podType && podType != PilotAppPodType.POD_NOT_REQUIRED){
                            if(podType == PilotAppPodType.POD_MANDATORY){
                                pilotDutyActionType = PilotDutyActionType.ACTIVITY_POD_UPLOAD;
                            }else if (podType == PilotAppPodType.POD_NON_MANDATORY) {
                                List<PilotAction> pilotActionList = pilotActionService.
                                        findByActivityIdInAndActionTypeIn(Collections.singleton(activity.getId()),
                                                Collections.singletonList(PilotDutyActionType.ACTIVITY_POD_NOT_AVAILABLE),
                                                Collections.singletonList(HistoryTriggerSource.PILOT_APP));
                                if(CollectionUtils.isEmpty(pilotActionList))
                                    pilotDutyActionType = PilotDutyActionType.ACTIVITY_POD_UPLOAD;
                            }
                        }
                        // podType is cleared unless upload was chosen, so a PLAN_LEFT action
                        // carries no POD type. For older builds the fetched type is kept.
                        if(pilotDutyActionType != PilotDutyActionType.ACTIVITY_POD_UPLOAD)
                            podType = null;
                    }
                }
                if(currentPlan.getNodeType().equals(NodeType.CLIENT_WAREHOUSE)){
                    askDetentionEstimate = true;
                }
            }
        } else {
            // Every point is complete, so actions are worked out against the last point.
            currentPlan = plan.get(plan.size() - 1);
            // At a client warehouse on a new enough build, a required POD turns into an upload
            // action only when the POD feature is enabled for this pilot.
            if(appBuildNumber != null && appBuildNumber > PilotAppConstants.APP_BUILD_NUMBER_BEFORE_REACT_NATIVE_AND_MULTIPLE_POD_FEATURE
                    &&
                    currentPlan.getNodeType() == NodeType.CLIENT_WAREHOUSE) {
                podType = pilotAppPodService.getPodTypeIfRequired(currentPlan.getVehicleNodeTrackingId());
                if(null != podType && podType!= PilotAppPodType.POD_NOT_REQUIRED && isPodEnabled){
                    pilotDutyActionType = PilotDutyActionType.ACTIVITY_POD_UPLOAD;
                }
                askDetentionEstimate = true;
            }
            // At a pitstop, the end-tip step is offered once; hasDoneAction stops it after the
            // pilot has recorded it. It also needs isMileageUstaadEnabled.
            if (currentPlan.getNodeType() == NodeType.PITSTOP
                    && !hasDoneAction(activity.getId(),PilotDutyActionType.ACTIVITY_END_TIP)
                    && isMileageUstaadEnabled) {
                pilotDutyActionType = PilotDutyActionType.ACTIVITY_END_TIP;
            }
        }
        if (null != pilotDutyActionType && null != currentPlan) {
            log.info(" pilot duty action type {} and current plan {}", pilotDutyActionType, currentPlan.toString());
            // Actions are always created with sequence 0; the handover step renumbers them later
            // if it inserts any.
            PilotAppActionDTO action = getActionDTO(0, currentPlan, pilotDutyActionType);
            if (isPodEnabled) {
                action.setPodType(podType);
            }
            // The trip-end summary is attached only to ACTIVITY_END, using the request's language
            // code.
            if (pilotDutyActionType == PilotDutyActionType.ACTIVITY_END
                    && null != activity
                    && tripEndInfoActionService.isActionEnabled(PilotAppFeatureDto.builder()
                    .buildNumber(appBuildNumber)
                    .build())) {
                TripEndInputData tripEndInputData
                        = new TripEndInputData(activity.getId(), activity.getPilotId(),
                        SupportedLanguage.getLanguageByCode(HttpRequestUtils.getLanguage()));

                TripEndOutputData tripEndOutputData
                        = tripEndInfoActionService.getActionData(tripEndInputData);
                action.setActionData(tripEndOutputData);
            }
            // QR text is found only for the start, start-scan and end types. qrCheck is switched
            // on only when a QR row exists, so a missing code leaves the action without a scan.
            if (scanQR) {
                QRCode qrCode;
                switch (pilotDutyActionType) {
                    case ACTIVITY_START_SCAN:
                    case ACTIVITY_START:
                        qrCode = qrCodeService.getQRCode(VEHICLE_TABLE_NAME, activity.getVehicleNumber());
                        break;
                    case ACTIVITY_END:
                        // The end node id is non-null here because scanQR for ACTIVITY_END needs
                        // it, so the key is its decimal string.
                        qrCode = qrCodeService.getQRCode(HUB_TABLE_NAME, "" + activity.getEndNodeId());
                        break;
                    default:
                        qrCode = null;
                }
                if (null != qrCode) {
                    action.setQrString(qrCode.getTextEncoded());
                    action.setQrCheck(true);
                }
            }
            if (null != action) {
                actions.add(action);
            }
        }
        // Only a driving pilot's first action can be turned into an e-way bill step.
        if (!CollectionUtils.isEmpty(actions) && null != activity && activity.getDrivingPilot()) {
            addEwayBillAction(actions, appBuildNumber);
        }
        return actions;
    }

    /**
     * Document-aware selector. It locates the current point as the older one does, but does no POD
     * handling for a reached point. At a client warehouse it lets DocumentActionService replace
     * the action type. It then fills action data for warehouse-left, trip-end or document-upload
     * steps before the QR and e-way bill handling.
     */
    private List<PilotAppActionDTO> getActivityPlanActionV2(List<PilotActivityPlan> plan,
                                                            PilotActivity activity, boolean hasCopilots,
                                                            Boolean drivingPilot,
                                                            boolean enableHandover,
                                                            boolean isPodEnabled, Integer appBuildNumber,
                                                            SupportedLanguage language, boolean isMileageUstaadEnabled) {
        List<PilotAppActionDTO> actions = new ArrayList<>();

        log.info("Top :: hasCopilots {}, drivingPilot {}, enableHandover {}, " +
                        "isPodEnabled {}, appBuildNumber {}, isMileageUstaadEnabled {}",
                hasCopilots, drivingPilot, enableHandover, isPodEnabled, appBuildNumber, isMileageUstaadEnabled);

        PilotActivityPlan currentPlan = null;
        // An empty plan yields an empty list, so later steps find no first action.
        if (CollectionUtils.isEmpty(plan)) {
            return actions;
        }
        for (PilotActivityPlan pap : plan) {
            if (!activityActionValidation.checkHasCompletedPlan(activity, plan, pap.getNodeSequence())) {
                currentPlan = pap;
                break;
            }
        }
        PilotDutyActionType pilotDutyActionType = null;
        boolean scanQR = false;
        boolean askDetentionEstimate = false;
        PilotAppActionDTO action = null;

        log.info("Top :: Action plan and activity {} {}", currentPlan, activity);
        if (null != currentPlan) {
            if (currentPlan.getNodeSequence() == 0) {
                if (!hasCopilots || drivingPilot) {
                    pilotDutyActionType = PilotDutyActionType.ACTIVITY_START;
                    if (!enableHandover
                            && null != activity.getVehicleNumber()
                            && activity.getStartNodeType() == NodeType.PITSTOP) {
                        scanQR = true;
                    }
                    if (currentPlan.getNodeType() == NodeType.CLIENT_WAREHOUSE) {
                        askDetentionEstimate = true;
                    }
                } else {
                    if (activity.getScannedAtStart() == null
                            || activity.getScannedAtStart() == Boolean.FALSE) {
                        pilotDutyActionType = PilotDutyActionType.ACTIVITY_START_SCAN;
                        if (null != activity.getVehicleNumber()
                                && activity.getStartNodeType() == NodeType.PITSTOP) {
                            scanQR = true;
                        }
                    }
                }
            } else if (currentPlan.getNodeSequence() == plan.size() - 1) {
                pilotDutyActionType = PilotDutyActionType.ACTIVITY_END;
                if (!enableHandover && null != activity.getEndNodeId()
                        && activity.getEndNodeType() == NodeType.PITSTOP) {
                    scanQR = true;
                }
            } else if (currentPlan.getNodeStatus() == NodeStatus.NOT_REACHED) {
                pilotDutyActionType = PilotDutyActionType.ACTIVITY_PLAN_REACHED;
            } else if (currentPlan.getNodeStatus() == NodeStatus.REACHED) {
                // Unlike the older selector, no POD check is done here; document steps come from
                // DocumentActionService below.
                pilotDutyActionType = PilotDutyActionType.ACTIVITY_PLAN_LEFT;
                if (currentPlan.getNodeType().equals(NodeType.CLIENT_WAREHOUSE)) {
                    askDetentionEstimate = true;
                }
            }
        } else {
            // Every point is complete, so the last point is used. The end-tip rule is the same as
            // in the older selector.
            currentPlan = plan.get(plan.size() - 1);
            if(appBuildNumber != null && appBuildNumber > PilotAppConstants.APP_BUILD_NUMBER_BEFORE_REACT_NATIVE_AND_MULTIPLE_POD_FEATURE
                    &&
                    currentPlan.getNodeType() == NodeType.CLIENT_WAREHOUSE) {
                askDetentionEstimate = true;
            }
            if (currentPlan.getNodeType() == NodeType.PITSTOP
                    && !hasDoneAction(activity.getId(),PilotDutyActionType.ACTIVITY_END_TIP) && isMileageUstaadEnabled) {
                    pilotDutyActionType = PilotDutyActionType.ACTIVITY_END_TIP;
            }
        }
        log.info("Top :: current plan and activity {} {}", currentPlan, activity);
        // Both checks can run on one call. A start at a warehouse first asks the document service
        // when eligible, and any point not in NOT_REACHED status asks again, so the second answer
        // wins. A null answer keeps the earlier type.
        if(null != currentPlan && currentPlan.getNodeType() == NodeType.CLIENT_WAREHOUSE){
            if(pilotDutyActionType == PilotDutyActionType.ACTIVITY_START &&
                    documentActionService.checkCurrentActionEligibility(drivingPilot,
                            currentPlan.getVehicleNodeTrackingId())) {
                log.info("Top :: currentPlan  CLIENT_WAREHOUSE {} {}", currentPlan, activity);
                action = documentActionService.getNextAction(currentPlan, activity, language);
                if (null != action) {
                    pilotDutyActionType = action.getActionType();
                }
            }
            if(currentPlan.getNodeStatus() != NodeStatus.NOT_REACHED){
                log.info("Top :: currentPlan  CLIENT_WAREHOUSE {} {}", currentPlan, activity);
                action = documentActionService.getNextAction(currentPlan, activity, language);
                if (null != action) {
                    pilotDutyActionType = action.getActionType();
                }
            }
        }

        log.info("Top:: action {}", action);
        log.info("Top:: pilot duty action type {} and current plan {}", pilotDutyActionType, currentPlan.toString());
        // currentPlan is non-null here because the plan is non-empty and the else branch falls
        // back to its last point.
        if (null != pilotDutyActionType && null != currentPlan) {
            log.info(" pilot duty action type {} and current plan {}", pilotDutyActionType, currentPlan.toString());
            // A fresh action is built from the current point. Whatever DTO the document service
            // returned only gives up its action data and journey id below.
            PilotAppActionDTO tempAction = getActionDTO(0, currentPlan, pilotDutyActionType);
            log.info("Top:: action {} and tempAction {}", action, tempAction);
            switch (pilotDutyActionType){
                case ACTIVITY_START:
                case ACTIVITY_PLAN_LEFT:
                    // The warehouse-left data, including its journey id, is attached only at a
                    // client-warehouse point and only when CwhLeftActionService reports the step
                    // eligible for this driving flag.
                    if(currentPlan.getNodeType() == NodeType.CLIENT_WAREHOUSE &&
                            cwhLeftActionService.checkCurrentActionEligibility(drivingPilot,
                                    null)) {
                        CwhLeftActionInputData inputData = new CwhLeftActionInputData(activity != null ? activity.getPilotId() : null,
                                tempAction.getVehicleNodeTrackingId(), language);
                        CwhLeftActionOutputData actionData = cwhLeftActionService.getActionData(inputData);
                        tempAction.setActionData(actionData);
                        tempAction.setJourneyId(actionData.getJourneyId());
                    }
                    break;
                case ACTIVITY_END:
                    if(null != activity
                            && tripEndInfoActionService.isActionEnabled(PilotAppFeatureDto.builder()
                            .buildNumber(appBuildNumber)
                            .build())) {
                        TripEndInputData tripEndInputData
                                = new TripEndInputData(activity.getId(), activity.getPilotId(),
                                SupportedLanguage.getLanguageByCode(HttpRequestUtils.getLanguage()));

                        TripEndOutputData tripEndOutputData
                                = tripEndInfoActionService.getActionData(tripEndInputData);
                        tempAction.setActionData(tripEndOutputData);
                    }
                    break;
                // This type is set only from a document service answer, so action holds that
                // returned DTO here.
                case ACTIVITY_DOCUMENT_UPLOAD:
                    tempAction.setActionData(action.getActionData());
                    tempAction.setJourneyId(action.getJourneyId());
                    break;
                default:
                    break;
            }
            log.info("Top:: Before copy action {} and tempAction {}", action, tempAction);
            // From here on the action is the freshly built one, so QR text and e-way bill changes
            // apply to it.
            action = tempAction;
            log.info("Top:: After copy action {} and tempAction {}", action, tempAction);

            // When the document service has changed the type to something other than start,
            // start-scan or end, the switch finds no QR code and the scan is dropped.
            if (scanQR) {
                QRCode qrCode;
                switch (pilotDutyActionType) {
                    case ACTIVITY_START_SCAN:
                    case ACTIVITY_START:
                        qrCode = qrCodeService.getQRCode(VEHICLE_TABLE_NAME, activity.getVehicleNumber());
                        break;
                    case ACTIVITY_END:
                        qrCode = qrCodeService.getQRCode(HUB_TABLE_NAME, "" + activity.getEndNodeId());
                        break;
                    default:
                        qrCode = null;
                }
                if (null != qrCode) {
                    action.setQrString(qrCode.getTextEncoded());
                    action.setQrCheck(true);
                }
            }
            if (null != action) {
                actions.add(action);
            }
        }

        log.info("Top:: action on POD check {}", action);
        // As in the older selector, only a driving pilot's first action can become an e-way bill
        // step.
        if (!CollectionUtils.isEmpty(actions) && null != activity && activity.getDrivingPilot()) {
            addEwayBillActionV2(actions, language, appBuildNumber);
        }
        return actions;
    }

    /**
     * True when any active recorded action for the activity has the given type; an empty history
     * gives false.
     */
    @Override
    public Boolean hasDoneAction(Long activityId, PilotDutyActionType pilotDutyActionType) {
        List<PilotAction> pilotActions = pilotActionService
                .findByPilotActivityIdAndIsActiveOrderByCreatedTimestampDesc(activityId);
        return !CollectionUtils.isEmpty(pilotActions) && null !=pilotActions.stream()
                .filter(x->pilotDutyActionType.equals(x.getActionType()))
                .findFirst()
                .orElse(null);
    }

    private void addDetentionEstimateAction(List<PilotAppActionDTO> actions,
                                            PilotActivityPlan currentPlan, Integer appBuildNumber) {
        if (appBuildNumber > PilotAppConstants.APP_BUILD_NUMBER_BEFORE_REACT_NATIVE_AND_MULTIPLE_POD_FEATURE) {
            PilotDutyActionType pilotDutyActionType = actions.get(0).getActionType();
            List<Long> vntIds = new ArrayList<>();
            if (currentPlan.getVehicleNodeTrackingId() != null) {
                vntIds.add(currentPlan.getVehicleNodeTrackingId());
            }
            DateTime waitFinishTime = null;
            if (pilotDutyActionType == PilotDutyActionType.ACTIVITY_START) {
                CustomVehicleNodeTrackingDto customVehicleNodeTrackingDto = vehicleTrackingService
                        .previousAndNextPitstopOrCwhTrackingAcrossTrips(currentPlan.getVehicleNodeTrackingId());
                if (null != customVehicleNodeTrackingDto
                        && null != customVehicleNodeTrackingDto.getCurrentTrackingDto()
                        && null != customVehicleNodeTrackingDto.getPreviousTrackingDto()
                        && customVehicleNodeTrackingDto.getPreviousTrackingDto().getNodeId()
                        .equals(customVehicleNodeTrackingDto.getCurrentTrackingDto().getNodeId())
                        && customVehicleNodeTrackingDto.getPreviousTrackingDto().getNodeType()
                        .equals(customVehicleNodeTrackingDto.getCurrentTrackingDto().getNodeType())) {
                    vntIds.add(customVehicleNodeTrackingDto.getPreviousTrackingDto().getId());
                }
            }
            if (!CollectionUtils.isEmpty(vntIds)) {
                waitFinishTime = nodeWaitTimeEstimateService
                        .getWaitFinishTimestamp(currentPlan.getVehicleNodeTrackingId());
                if (null == waitFinishTime || waitFinishTime.isBeforeNow()) {
                    Integer estimateSubmissionCount =
                            nodeWaitTimeEstimateService
                                    .getEstimateSubmissionCount(vntIds);
                    actions.get(0).setActionType(PilotDutyActionType.ACTIVITY_ESTIMATE_DETENTION);
                    actions.get(0).setDetentionEstimateSubmissionCount(estimateSubmissionCount);
                }
            }
        }
    }

    /**
     * For the first action at the first stop of a TRIP journey, this can turn a start, left or
     * document-upload action at a client warehouse into ACTIVITY_EWAY_BILL_SCAN. With no active
     * bills it asks for a scan. A qualifying bill instead asks a question naming the destination
     * warehouse city.
     */
    private void addEwayBillActionV2(List<PilotAppActionDTO> actions, SupportedLanguage language,
                                     Integer appBuildNumber) {
        boolean enableEwayBill = primePropertyService
                .getValueOrDefault(PrimePropertyName.ENABLE_PILOT_APP_EWAY_BILL_FEATURE, false, Boolean.class);
        // Off by default through the property, and off for builds at or below the e-way bill
        // threshold.
        if (!enableEwayBill || appBuildNumber <= PilotAppConstants.APP_BUILD_NUMBER_BEFORE_EWAY_BILL) {
            return;
        }
        // Only the first action is read and rewritten; any later actions are left as they are.
        PilotDutyActionType pilotDutyActionType = actions.get(0).getActionType();
        NodeType nodeType = actions.get(0).getLocationType();
        Long vntId = actions.get(0).getVehicleNodeTrackingId();


        LinehaulTripDto linehaulTripDto = vehicleTrackingService.lookupTripDtoForTripId(vntId);
        log.info("Pilot App journey type trip and linehaulTripDto {}", linehaulTripDto);
        if (null == linehaulTripDto || CollectionUtils.isEmpty(linehaulTripDto.getNodeList())) {
            return;
        }
        // The tracking id must appear in the trip's node list, or nothing changes.
        List<VehicleNodeTrackingDto> vehicleNodeTrackingDtoList = linehaulTripDto.getNodeList().stream()
                .filter(x -> null != x.getId() && x.getId().equals(vntId)).collect(Collectors.toList());

        log.info("Pilot App journey vntList vehicleNodeTrackingDtoList {}", vehicleNodeTrackingDtoList);
        if (CollectionUtils.isEmpty(vehicleNodeTrackingDtoList)) {
            return;
        }
        VehicleNodeTrackingDto vehicleNodeTrackingDto = vehicleNodeTrackingDtoList.get(0);
        log.info("Pilot App journey vntList VehicleNodeTracking dto {}", vehicleNodeTrackingDtoList);
        // Client codes containing either fragment are skipped, as is a null client code.
        if (linehaulTripDto.getJourneyType() == JourneyType.TRIP
                && null != linehaulTripDto.getClientCode() && !linehaulTripDto.getClientCode().contains("RZM")
                &&
                !linehaulTripDto.getClientCode().contains("TRF")) {
            log.info("Pilot App journey type trip and vehicleTrackingDto {}", vehicleNodeTrackingDto);

            // Stop sequence 0 limits this to the trip's first node.
            if (vehicleNodeTrackingDto.getStopSequence() == 0) {

                if ((pilotDutyActionType == PilotDutyActionType.ACTIVITY_START
                        && nodeType == NodeType.CLIENT_WAREHOUSE) || (pilotDutyActionType == PilotDutyActionType.ACTIVITY_PLAN_LEFT
                        && nodeType == NodeType.CLIENT_WAREHOUSE) || (pilotDutyActionType == PilotDutyActionType.ACTIVITY_DOCUMENT_UPLOAD
                        && nodeType == NodeType.CLIENT_WAREHOUSE)) {
                    log.info("Pilot App journey type trip and pilotDutyActionType {}", pilotDutyActionType);
                    PilotEwayBillDetails pilotEwayBillDetails = null;
                    // Only active bills are read here, unlike the blocker check, which reads all
                    // bills for the tracking id.
                    List<EWayBill> eWayBills = ewayBillService.getEwayBillListbyVntIdAndIsActiveTrue(vntId);
                    log.info("Pilot App Eway bill detail eWayBills {}", eWayBills);
                    if (CollectionUtils.isEmpty(eWayBills)) {
                        pilotDutyActionType = PilotDutyActionType.ACTIVITY_EWAY_BILL_SCAN;
                        pilotEwayBillDetails =
                                PilotEwayBillDetails.builder().ewayAction(EwayAction.SCAN)
                                        .build();
                    } else {
                        // Every qualifying bill overwrites the details, so the last qualifying
                        // bill in the list wins. If none qualifies, the type is unchanged and the
                        // details become null.
                        for (EWayBill eWayBill : eWayBills) {
                            switch (eWayBill.getEwayBillStatus()) {
                                case REQUIERD_BLOCKER:
                                case NOT_REQUIERD_NON_BLOCKER:
                                case STARTED:
                                case IN_PROGRESS:
                                case FAILURE:
                                    // A bill with an open ticket never produces the question,
                                    // whatever its status.
                                    if(!eWayBill.getTicketType().equals(EWayBillGeneratedTicketType.TICKET_OPEN)){
                                    ClientWarehouse clientWarehouse = clientWarehouseService
                                            .getByIdAndIsActiveIsTrue(
                                                    linehaulTripDto.getLastNode().getNodeId());
                                    pilotDutyActionType =
                                            PilotDutyActionType.ACTIVITY_EWAY_BILL_SCAN;
                                    // The destination warehouse is the trip's last node. Its state
                                    // code maps to a name, whose lowercase form is the translation
                                    // key for the request language. Example: city C with
                                    // translation T gives "C, T". With no name or translation,
                                    // only the city is shown.
                                    String destinationName = Constants.ewayBillStateCode.get(clientWarehouse.getStateCode());
                                    log.info("On top call, Ewaybill section name getting null");
                                    if(null != destinationName){
                                        Translation translation = translationService.
                                                getTranslation(destinationName.toLowerCase(), language.getLangCode());
                                        if(null != translation){
                                            destinationName = clientWarehouse.getCity().
                                                    concat(", " ).concat(translation.getTranslation());
                                        }else {
                                            destinationName = clientWarehouse.getCity();
                                        }
                                    }else{
                                        destinationName = clientWarehouse.getCity();
                                    }
                                    pilotEwayBillDetails =
                                            PilotEwayBillDetails.builder()
                                                    .ewayAction(EwayAction.QUESTION)
                                                    .cwhDestinationCity(destinationName)
                                                    .build();}
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // The first action is always overwritten once this branch is reached, even
                    // when the type stays the same and the details are null.
                    actions.get(0).setActionType(pilotDutyActionType);
                    actions.get(0).setEwayBillDetails(pilotEwayBillDetails);
                    log.info("Pilot App Eway actions added actions {}", actions);
                }
            }
        }
    }

    /**
     * Older e-way bill rewrite, used with the older selector. It has the same trip, first-stop and
     * client-code gates, but a null build number is skipped. A start with a mandatory POD is left
     * alone, and only start or left actions at a client warehouse are rewritten.
     */
    private void addEwayBillAction(List<PilotAppActionDTO> actions, Integer appBuildNumber) {
        boolean enableEwayBill = primePropertyService
                .getValueOrDefault(PrimePropertyName.ENABLE_PILOT_APP_EWAY_BILL_FEATURE, false, Boolean.class);
        if (enableEwayBill
                && null != appBuildNumber
                && appBuildNumber > PilotAppConstants.APP_BUILD_NUMBER_BEFORE_EWAY_BILL
        ) {
            PilotDutyActionType pilotDutyActionType = actions.get(0).getActionType();
            NodeType nodeType = actions.get(0).getLocationType();
            Long vntId = actions.get(0).getVehicleNodeTrackingId();
            // The POD type comes from the older selector, which sets it only when the POD feature
            // is enabled.
            PilotAppPodType pilotAppPodType = actions.get(0).getPodType();
            log.info("Pilot App journey type trip and vntId {} {}", vntId, pilotAppPodType);

            LinehaulTripDto linehaulTripDto = vehicleTrackingService.lookupTripDtoForTripId(vntId);
            log.info("Pilot App journey type trip and linehaulTripDto {}", linehaulTripDto);
            if (null == linehaulTripDto || CollectionUtils.isEmpty(linehaulTripDto.getNodeList())) {
                return;
            }
            List<VehicleNodeTrackingDto> vehicleNodeTrackingDtoList = linehaulTripDto.getNodeList().stream()
                    .filter(x -> null != x.getId() && x.getId().equals(vntId)).collect(Collectors.toList());

            log.info("Pilot App journey vntList vehicleNodeTrackingDtoList {}", vehicleNodeTrackingDtoList);
            if (CollectionUtils.isEmpty(vehicleNodeTrackingDtoList)) {
                return;
            }
            VehicleNodeTrackingDto vehicleNodeTrackingDto = vehicleNodeTrackingDtoList.get(0);
            log.info("Pilot App journey vntList VehicleNodeTracking dto {}", vehicleNodeTrackingDtoList);
            if (linehaulTripDto.getJourneyType() == JourneyType.TRIP
                    && null != linehaulTripDto.getClientCode() && !linehaulTripDto.getClientCode().contains("RZM")
                    &&
                    !linehaulTripDto.getClientCode().contains("TRF")) {
                log.info("Pilot App journey type trip and vehicleTrackingDto {}", vehicleNodeTrackingDto);

                if (vehicleNodeTrackingDto.getStopSequence() == 0) {

                    if ((pilotDutyActionType == PilotDutyActionType.ACTIVITY_START
                            && pilotAppPodType != PilotAppPodType.POD_MANDATORY
                            && nodeType == NodeType.CLIENT_WAREHOUSE)
                            || (pilotDutyActionType == PilotDutyActionType.ACTIVITY_PLAN_LEFT &&
                            nodeType == NodeType.CLIENT_WAREHOUSE)) {
                        log.info("Pilot App journey type trip and pilotDutyActionType {}", pilotDutyActionType);
                        PilotEwayBillDetails pilotEwayBillDetails = null;
                        List<EWayBill> eWayBills = ewayBillService.getEwayBillListbyVntIdAndIsActiveTrue(vntId);
                        log.info("Pilot App Eway bill detail eWayBills {}", eWayBills);
                        if (CollectionUtils.isEmpty(eWayBills)) {
                            pilotDutyActionType = PilotDutyActionType.ACTIVITY_EWAY_BILL_SCAN;
                            pilotEwayBillDetails =
                                    PilotEwayBillDetails.builder().ewayAction(EwayAction.SCAN)
                                            .build();
                        } else {
                            for (EWayBill eWayBill : eWayBills) {
                                switch (eWayBill.getEwayBillStatus()) {
                                    case REQUIERD_BLOCKER:
                                    case NOT_REQUIERD_NON_BLOCKER:
                                    case STARTED:
                                    case IN_PROGRESS:
                                    case FAILURE:
                                        // As in the V2 rewrite, each qualifying bill overwrites
                                        // the details and open tickets are skipped.
                                        if(!eWayBill.getTicketType().equals(EWayBillGeneratedTicketType.TICKET_OPEN)){
                                        ClientWarehouse clientWarehouse = clientWarehouseService
                                                .getByIdAndIsActiveIsTrue(
                                                        linehaulTripDto.getLastNode().getNodeId());
                                        pilotDutyActionType =
                                                PilotDutyActionType.ACTIVITY_EWAY_BILL_SCAN;
                                        // The city is followed by the state name in brackets. That
                                        // name comes from a separate state map keyed by the state
                                        // code with its "IN-" text removed. Example: code "IN-XX"
                                        // with name N and city C gives "C(N)".
                                        pilotEwayBillDetails =
                                                PilotEwayBillDetails.builder()
                                                        .ewayAction(EwayAction.QUESTION)
                                                        .cwhDestinationCity(clientWarehouse.getCity().concat("(").
                                                                concat(Constants.fuelPumpStateMap.
                                                                        get(clientWarehouse.getStateCode().
                                                                                replace("IN-", ""))
                                                                ).concat(")")).build();}
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        // The first action is overwritten even when no bill qualified, leaving its
                        // type unchanged and its details null.
                        actions.get(0).setActionType(pilotDutyActionType);
                        actions.get(0).setEwayBillDetails(pilotEwayBillDetails);
                        log.info("Pilot App Eway actions added actions {}", actions);
                    }
                }
            }
        }
    }

    /**
     * Copies the point's node id, node type and tracking id into a new action. Every caller passes
     * sequence 0.
     */
    private PilotAppActionDTO getActionDTO(int sequence, PilotActivityPlan node,
                                           PilotDutyActionType actionType) {
        PilotAppActionDTO action = new PilotAppActionDTO();
        action.setSequence(sequence);
        action.setActionType(actionType);
        action.setLocationId(node.getNodeId());
        action.setLocationType(node.getNodeType());
        action.setVehicleNodeTrackingId(node.getVehicleNodeTrackingId());
        return action;
    }

    /**
     * Fills vehicle type, commodity nature, display type and a fuel amount from the vehicle info
     * of the first plan point. When the type is still missing, it falls back to the vehicle
     * record. An empty plan returns before the fallback, so nothing is set.
     */
    private void setVehicleInfo(PilotAppActivityDTO activityDTO, List<PilotActivityPlan> plan) {
        VehicleInfoDTO vehicleInfo = null;

        if (CollectionUtils.isEmpty(plan)) {
            log.info("plan for vehicleInfo is empty");
            return;
        }

        // Any failure while reading vehicle info is logged and swallowed, so the card is still
        // built and the fallback below still runs.
        try {
            // vehicle info
            vehicleInfo =
                    vehicleTrackingService.getVehicleInfo(activityDTO.getVehicleNumber(),
                            plan.get(0).getVehicleNodeTrackingId());
            if (null != vehicleInfo) {
                activityDTO.setVehicleType(vehicleInfo.getVehicleType());
                activityDTO.setCommodityNature(vehicleInfo.getCommodityNature());
                activityDTO.setDisplayVehicleType(vehicleService.getVehicleDisplayType(vehicleInfo.getVehicleNumber()));
                Long fuelPumpId = null;
                // Only the first FUEL_PUMP point in plan order is used for the fuel amount.
                for (PilotActivityPlan point : plan) {
                    if (fuelPumpId == null && point.getNodeType() == NodeType.FUEL_PUMP) {
                        fuelPumpId = point.getNodeId();
                    }
                }
                // Fuel is the pump's filling value minus the last known fuel value. Example:
                // filling value 120 and last known 80 give 40.0. A result of zero or less leaves
                // fuel unset.
                Float fuelValue = null;
                if (fuelPumpId != null && vehicleInfo.getHubToFillingMap() != null &&
                        vehicleInfo.getHubToFillingMap().containsKey(fuelPumpId)
                        &&
                        vehicleInfo.getLastKnownFuelValue() != null) {
                    fuelValue = vehicleInfo.getHubToFillingMap()
                            .get(fuelPumpId) - vehicleInfo.getLastKnownFuelValue();
                }
                if (fuelValue != null && fuelValue > 0) {
                    // Adding 0.0 widens the float to a double for the DTO.
                    activityDTO.setFuel(0.0 + fuelValue);
                }
            }
        } catch (Exception e) {
            log.error("[PILOT APP] error while retrieving vehicle info {}", e);
        }
        // if vehicleInfo gave no vehicle type, fall back to the vehicle record
        if (null == activityDTO.getVehicleType()) {
            Vehicle vehicle = vehicleService.getByVehicleNumberAndIsActiveIsTrue(activityDTO.getVehicleNumber());
            if (null != vehicle) {
                activityDTO.setVehicleType(vehicle.getVehicleType());
            }
        }
    }

    /**
     * Hides only activities that are system-created, have no cached new-activity notification,
     * start at a pitstop and are still PLANNED. Those are shown only when the expected start is
     * less than the vehicle arriving window away. Any start in the past gives a negative gap and
     * is shown.
     */
    @Override
    public boolean isActivityEligibleToShow(PilotActivity activity) {
        // Every activity needs a non-null creator here, because equals is called on it.
        if (!activity.getCreatedBy().equals(Constants.SYSTEM_USER)) {
            return true;
        }
        if (pilotAppNotificationService.isNotificationCached(PilotAppNotificationType.PILOT_ACTIVITY_NEW,
                activity.getId())) {
            return true;
        }
        if (activity.getStartNodeType() != NodeType.PITSTOP) {
            return true;
        }
        if (activity.getActivityStatus() != ActivityStatus.PLANNED) {
            return true;
        }
        // This check needs an expected start timestamp. Example: a window of W ms and a start W/2
        // ms from now shows the activity.
        return (activity.getExpectedStartTimestamp().getMillis()
                - DateTime.now().getMillis()) < AllocationEnums.VEHICLE_ARRIVING_WINDOW_IN_MILLIS.longValue();
    }

    /**
     * Delegates directly to the activity service to find the detention type for the tracking id.
     */
    @Override
    public DetentionType getDetentionTypeFromActionVnt(Long vntId) {
        return activityService.getCwhActivityType(vntId);
    }
}
