package com.dortavik.prime.tracking.pilot.common.service.impl;

import static com.dortavik.athena.utility.enums.NodeType.CLIENT_WAREHOUSE;
import static com.dortavik.athena.utility.enums.NodeType.PITSTOP;
import static com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus.COMPLETED;
import static com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus.PLANNED;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static java.util.stream.Collectors.groupingBy;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.annotation.Lock;
import com.dortavik.prime.tracking.pilot.common.annotation.Locks;
import com.dortavik.prime.tracking.pilot.common.constants.PilotAllocationConstant;
import com.dortavik.prime.tracking.pilot.common.context.UserContext;
import com.dortavik.prime.tracking.pilot.common.enums.HistoryTriggerSource;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityAssetStatus;
import com.dortavik.prime.tracking.pilot.common.enums.lockspace.LockNamespace;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidActionException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.activity.PilotActivityRepository;
import com.dortavik.prime.tracking.pilot.common.service.ActivityDeletionService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.AutoActivityCreationOnPilotActivityEndService;
import com.dortavik.prime.tracking.pilot.common.service.ChronosService;
import com.dortavik.prime.tracking.pilot.common.service.DutyActionService;
import com.dortavik.prime.tracking.pilot.common.service.DutyAutoActionService;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.handover.VehicleAssetHandoverService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.PilotPoolCacheService;
import com.dortavik.prime.tracking.pilot.common.util.Constants;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * Reads pilot activities and runs the automatic flows on them. These flows extend an activity to
 * the next vehicle hop, and check primary pilots in and out at pitstops based on pilot or vehicle
 * location.
 */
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
  PrimePropertyService primePropertyService;

  @Autowired DutyAutoActionService dutyAutoActionService;

  @Autowired private DutyService dutyService;

  @Autowired private UserService userService;

  @Autowired private AutoActivityCreationOnPilotActivityEndService autoActivityCreationOnPilotActivityEndService;

  @Autowired private PilotPoolCacheService pilotPoolCacheService;

  @Autowired
  private VehicleAssetHandoverService vehicleAssetHandoverService;

  @Autowired
  private ChronosService chronosService;

  /**
   * Resolved on first call through a lazy proxy rather than at startup.
   */
  @Lazy @Autowired private DutyActionService dutyActionService;

  private Boolean checkEligibilityAndExtendPilotActivity(PilotActivity inProgressPilotActivity) {
    log.info("Trying to extend the beat for pilot Activity {}", inProgressPilotActivity.getId());
    if (FALSE.equals(isEligibleForExtension(inProgressPilotActivity))) {
      log.info("Not eligible for beat extension for pilot activity {}", inProgressPilotActivity.getId());
      return FALSE;
    }

    List<PilotActivityPlan> updatedPlans =
        activityPlanService.findAllActivePlanByPilotActivityId(inProgressPilotActivity.getId());
    return beatExtendPilotActivity(inProgressPilotActivity, updatedPlans);
  }

  private Boolean beatExtendPilotActivity(PilotActivity pilotActivity, List<PilotActivityPlan> updatedPlans) {
    return autoActivityCreationOnPilotActivityEndService.createBeatExtendActivityForNextVehicleHop(pilotActivity,
            updatedPlans);
  }

  /**
   * Only each pilot's latest IN_PROGRESS duty is used, and pilots without one are ignored. Returns
   * the number of activities extended.
   */
  @Override
  public int extendPilotActivities(List<Long> pilotIds) {
    List<PilotDuty> pilotDuties =
        dutyService.getLatestDutyForPilotIdsAndDutyStates(pilotIds, Collections.singletonList(PilotDutyState.IN_PROGRESS));
    List<Long> dutyIds = pilotDuties.stream().map(PilotDuty::getId).collect(Collectors.toList());
    return extendPilotActivitiesForDutyIds(dutyIds);
  }

  /**
   * Candidates are the primary pilots in the pool cache. When there are none, the duty lookup is
   * skipped and an empty list is returned.
   */
  private List<PilotDuty> getAllRunningPilotDuties() {
    Map<Long, PilotCacheObject> pilotCacheObjectMap = pilotPoolCacheService.get();
    List<PilotCacheObject> pilotCacheObject = pilotCacheObjectMap.values().stream()
        .filter(PilotCacheObject::getIsPrimary)
        .collect(Collectors.toList());

    if (CollectionUtils.isEmpty(pilotCacheObject)) {
      log.info("No primary pilot found for auto check In");
      return new ArrayList<>();
    }
    List<Long> pilotIds = pilotCacheObject.stream().map(PilotCacheObject::getPilotId).collect(Collectors.toList());
    log.info("Pilot count eligible for auto check in {}", pilotIds.size());

    return dutyService.getLatestDutyForPilotIdsAndDutyStates(pilotIds, Collections.singletonList(PilotDutyState.IN_PROGRESS));
  }

  @Override
  public int autoCheckInPrimaryPilotOnNode() {
    int updates = 0;
    List<PilotDuty> pilotDuties = getAllRunningPilotDuties();
    if (CollectionUtils.isEmpty(pilotDuties)) {
      log.info("No running pilots for auto checkin");
      return updates;
    }
    for (PilotDuty pilotDuty : pilotDuties) {
      // Failures are logged per pilot so one pilot cannot stop the others. Only check-ins that
      // completed the activity are counted.
      try {
        if (autoCheckInPrimaryPilotOnNode(pilotDuty)) {
          updates++;
        }
      } catch (Exception ex) {
        log.error("Error occurred while marking auto checkin for pilotId {} and exception is ", pilotDuty.getPilotId(), ex);
      }
    }
    return updates;
  }

  @Override
  @Transactional(rollbackFor = Exception.class)
  public int autoCheckoutPrimaryPilotFromNode() {

    int updates = 0;
    List<PilotDuty> pilotDuties = getAllRunningPilotDuties();

    if (CollectionUtils.isEmpty(pilotDuties)) {
      log.info("No primary pilot has active duty");
      return updates;
    }

    for (PilotDuty pilotDuty : pilotDuties) {
      // Exceptions are caught per pilot here, so they never reach this method's rollback rule and
      // the remaining pilots are still processed.
      try {
        if (autoCheckoutPrimaryPilotFromNode(pilotDuty)) {
          updates++;
        }
      } catch (Exception ex) {
        log.error("Error occurred while marking auto checkout for pilotId {} and exception is", pilotDuty.getPilotId(), ex);
      }
    }
    return updates;
  }

  // This method will mark the activity in progress when a pilot leaves a pitstop
  @Transactional(rollbackFor = Exception.class)
  @Locks(value = @Lock(ns = LockNamespace.PILOT_AUTO_CHECK_OUT,
      key = "#{#args[0].pilotId}"))
  public boolean autoCheckoutPrimaryPilotFromNode(PilotDuty pilotDuty) throws InvalidActionException {

    // Only the single latest PLANNED activity is considered, even if older planned ones exist.
    PilotActivity pilotActivity = getLatestActivityByPilotIdAndStatus(pilotDuty.getPilotId(),
            PLANNED);

    // if there is no planned activity starting at a pitstop then we will skip that pilot
    if (pilotActivity == null || !PITSTOP.equals(pilotActivity.getStartNodeType())) {
      log.info("No pilot activity eligible for auto checkout");
      return FALSE;
    }

    BigInteger lastActivityId = pilotActivityRepository
        .findPreviousLatestActiveActivityId(pilotActivity.getId(), pilotActivity.getPilotDutyId());
    // The predecessor is reloaded with an isActive condition, so an inactive predecessor comes
    // back null and blocks auto checkout.
    PilotActivity previousLatestActivity = pilotActivityRepository.findByIdAndIsActiveIsTrue(lastActivityId.longValue());

    // the previous activity should be completed manually
    if (previousLatestActivity == null || !ActivityStatus.COMPLETED.equals(previousLatestActivity.getActivityStatus())
        || previousLatestActivity.getManualCompletionTimestamp() == null) {
      return FALSE;
    }
    List<PilotActivityPlan> pilotActivityPlan = activityPlanService.findAllActivePlanByPilotActivityId(pilotActivity.getId());

    if (CollectionUtils.isEmpty(pilotActivityPlan)) {
      return FALSE;
    }

    // if pilot has reached at pitstop then don't mark activity in-progress for him and we will
    // check pilot location and vehicle location. if any of one lat/long is available
    // we will check whether that position is inside pitstop geo fence or not.
    boolean isPilotAtPitstop = isPilotReachedAtPitstop(pilotActivity.getPilotId(),
        pilotActivity.getStartNodeId(), pilotActivity.getStartNodeType(), pilotActivity.getVehicleNumber());
    // A pilot still inside the geofence has not left, so the activity stays PLANNED.
    if (isPilotAtPitstop) {
      return FALSE;
    }

    log.info("pilot has left the pitstop marking activity as in-progress for pilotId {}", pilotActivity.getPilotId());
    // The start time is the moment of detection, not the moment the pilot left. The result of
    // autoActivityStart is returned unchanged.
    return dutyAutoActionService.autoActivityStart(pilotActivity, DateTime.now(), HistoryTriggerSource.PSE);
  }

  /**
   * Serialises auto check-in per pilot id, in a namespace separate from auto checkout.
   */
  @Locks(value = @Lock(ns = LockNamespace.PILOT_AUTO_CHECK_IN,
      key = "#{#args[0].pilotId}"))
  private boolean autoCheckInPrimaryPilotOnNode(PilotDuty pilotDuty) throws InvalidActionException {
    // Only the single latest IN_PROGRESS activity is considered.
    PilotActivity pilotActivity = getLatestActivityByPilotIdAndStatus(pilotDuty.getPilotId(),
            ActivityStatus.IN_PROGRESS);

    // if there is no in-progress activity ending at a pitstop then we will skip that pilot
    if (pilotActivity == null || !PITSTOP.equals(pilotActivity.getEndNodeType())) {
      log.info("No pilot activity in progress for pilotId {}", pilotDuty.getPilotId());
      return FALSE;
    }

    // if pilot has reached at pitstop then we will mark activity completed for him and we will
    // check pilot location and vehicle location. if any of one lat/long is available
    // we will check whether that position is inside pitstop geo fence or not.
    boolean isPilotAtPitstop = isPilotReachedAtPitstop(pilotActivity.getPilotId(),
        pilotActivity.getEndNodeId(), pilotActivity.getEndNodeType(), pilotActivity.getVehicleNumber());
    if (isPilotAtPitstop) {
      log.info("pilot has reached at pitstop {} and activity {}", pilotDuty.getPilotId(), pilotActivity);
      // The highest-sequence plan supplies the vehicle node tracking id sent with the end action.
      PilotActivityPlan plan =
          activityPlanService.getMaxSequencePlanForActivityId(pilotActivity.getId());
      dutyActionService
          .updatePilotActionFromSystem(
              pilotActivity.getPilotDutyId(),
              pilotActivity.getId(),
              plan.getVehicleNodeTrackingId(),
              PilotDutyActionType.ACTIVITY_END,
              DateTime.now(),
              HistoryTriggerSource.PSE,
              pilotActivity.getEndNodeId(),
              pilotActivity.getEndNodeType(),
              Boolean.FALSE,
              Constants.SYSTEM_USER,
              "",
              "Activity end by auto checkin feature"
          );
      // The activity is read again after the end action, so true is returned only if it actually
      // became COMPLETED. An end action that left it in any other state counts as no update.
      return ActivityStatus.COMPLETED.equals(getById(pilotActivity.getId()).getActivityStatus());
    }
    return FALSE;
  }

  /**
   * The pilot's own position is checked first against the configured radius, which is 20.0 when
   * the property is unset. The vehicle check runs only when that fails, and either one being near
   * the node counts as reached.
   */
  private boolean isPilotReachedAtPitstop(Long pilotId, Long nodeId, NodeType nodeType, String vehicleNumber) {

    Double autoCheckInGeoFenceRadius = primePropertyService.getValueOrDefault(
            PrimePropertyName.AUTO_CHECK_IN_GEO_FENCE_RADIUS, 20.0, Double.class);

    boolean pilotAtPitstop = chronosService.isPilotAtPitstop(pilotId, nodeId, nodeType,
      autoCheckInGeoFenceRadius);

    if (pilotAtPitstop) {
      return true;
    }

    return chronosService.isVehicleNearPitstop(vehicleNumber, nodeId, nodeType);
  }

  /**
   * Every extension in this run is made as the system user set on UserContext.
   */
  private int extendPilotActivitiesForDutyIds(List<Long> dutyIds) {
    UserContext.setSystemUser();
    List<PilotActivity> lastActivities = new ArrayList<>();
    // With null or empty duty ids the query is skipped and 0 is returned.
    if (!CollectionUtils.isEmpty(dutyIds)) {
      lastActivities = getLatestPilotActivityForDutiesAndActivityStatusAndEndingAtNodeTypeNotIn(
              dutyIds, COMPLETED, PITSTOP);
    }
    int updates = 0;
    for (PilotActivity activity : lastActivities) {
      // A failure on one activity is logged, and the remaining activities are still processed.
      try {
        log.info("Trying to extend pilot activity : {}", activity.getId());
        if (FALSE.equals(isEligibleForExtension(activity))) {
          continue;
        }

        List<PilotActivityPlan> updatedPlans =
                activityPlanService.findAllActivePlanByPilotActivityId(activity.getId());
        Boolean isActivityExtended = autoActivityCreationOnPilotActivityEndService
          .createActivityForNextVehicleHop(activity, updatedPlans);
        // A null result counts as not extended.
        if (TRUE.equals(isActivityExtended)) {
          log.info("Extended pilot activity: {} for pilot : {}", activity.getId(), activity.getPilotId());
          updates++;
        }
      } catch (Exception e) {
        log.error("Exception while extending pilot activity: {}", activity.getId(), e);
      }
    }
    return updates;
  }

  @Override
  public PilotActivity getPrimaryActivityOnVnt(Long vntId) {
    List<PilotActivityPlan> planList = activityPlanService.getActivityPlansForTrackingIdAndStopSeq0(vntId);
    return getPrimaryOutgoingActivity(planList);
  }

  private PilotActivity getPrimaryActivityAtCwh(Long vntId) {
    List<PilotActivityPlan> planList = activityPlanService.findAllActivePlanByVnt(vntId);
    return getPrimaryOutgoingActivity(planList);
  }

  /**
   * Collects activity ids from DOUBLE_DRIVER plans until the first PRIMARY plan, which is added
   * and ends the scan, so plans after it are never looked at. Of the loaded activities, the first
   * one flagged as driving pilot is returned, and null when none is.
   */
  private PilotActivity getPrimaryOutgoingActivity(List<PilotActivityPlan> planList) {
    List<Long> pilotActivityIds = new ArrayList<>();
    for (PilotActivityPlan pap : planList) {
      if(pap.getPilotRole()==PilotRole.PRIMARY) {
        pilotActivityIds.add(pap.getPilotActivityId());
        break;
      }
      if (pap.getPilotRole() == PilotRole.DOUBLE_DRIVER) {
        pilotActivityIds.add(pap.getPilotActivityId());
      }
    }
    List<PilotActivity> activities = getByIdList(pilotActivityIds);
    for(PilotActivity a: activities){
      if(a.getDrivingPilot()!=null && a.getDrivingPilot() == TRUE){
        log.info("Primary activity on vnt {}", a.getId());
        return a;
      }
    }
    return null;
  }

  @Override
  public User getPrimaryPilotOnVnt(Long vntId, NodeType nodeType) {

    PilotActivity pilotActivity = null;
    // Only CLIENT_WAREHOUSE and PITSTOP are resolved, and any other node type returns null without
    // a lookup. At a warehouse all active plans of the VNT are considered, but at a pitstop only
    // those with stop sequence 0.
    if (nodeType == CLIENT_WAREHOUSE) {
      pilotActivity = getPrimaryActivityAtCwh(vntId);
    } else if (nodeType == PITSTOP) {
      pilotActivity = getPrimaryActivityOnVnt(vntId);
    }
    log.info("Primary Pilot activity: {}", pilotActivity);
    if (null != pilotActivity) return userService.findById(pilotActivity.getPilotId());
    return null;
  }

  /*
  Recognizes if a pilot activity is frozen for matching:
  1)  Either its delete requests are not allowed
  2)  Has assets on it
  3)  It is starting soon
  */
  @Override
  public Boolean isPilotActivityFrozen(PilotActivity pilotActivity,
                                       List<PilotActivityPlan> pilotActivityPlanList) {
    // The checks short-circuit in this order, so assets are queried only for deletable activities,
    // and start time is checked only when there are no assets.
    Boolean isFrozen = FALSE;
    if (!activityDeletionService.canActivityBeDeleted(pilotActivity, false) ||
            !vehicleAssetHandoverService.hasAssets(pilotActivity, pilotActivityPlanList, Constants.SYSTEM_USER)
                    .equals(ActivityAssetStatus.NO_ASSETS) ||
            isActivityStartingRecently(pilotActivity)) {
      isFrozen = TRUE;
    }
    return isFrozen;
  }

  @Override
  public boolean isActivityStartingRecently(PilotActivity pilotActivity) {
    if(pilotActivity.getExpectedStartTimestamp() == null) return false;
    return pilotActivity.getExpectedStartTimestamp().getMillis()
            - DateTime.now().getMillis()
            <= PilotAllocationConstant.matchingFreeezeDeltaForActivity(pilotActivity);
  }

  @Override
  public Map<Long, List<PilotActivity>> getDutyIdToActivityListMap(
      Collection<Long> dutyIds) {
    // Null or empty ids give an empty map. Duties without activities get no key.
    Map<Long, List<PilotActivity>> retVal = new HashMap<>();
    if (!CollectionUtils.isEmpty(dutyIds)) {
      List<PilotActivity> activityList = getPilotActivitiesByDutyIdIn(new ArrayList<>(dutyIds));
      retVal = activityList.stream()
              .collect(Collectors.groupingBy(PilotActivity::getPilotDutyId));
    }
    return retVal;

  }

  @Override
  public PilotActivity getActivityByPilotIdAndVntId(Long pilotId, Long vntId) {
    return pilotActivityRepository.findByPilotIdAndVehicleNodeTrackingId(pilotId, vntId);
  }

  @Override
  public PilotActivity getActivityByPilotIdAndVntIdAndStopSeqNeither0NorMax(Long pilotId, Long vntId) {
    return pilotActivityRepository
        .findByPilotIdAndVehicleNodeTrackingIdAndStopSeqNeither0NorMax(pilotId, vntId);
  }

  @Override
  public PilotActivity getActivityByVehicleNodeTrackingId(Long vntId) {
    return pilotActivityRepository.findByVehicleNodeTrackingId(vntId);
  }


  @Override
  public List<PilotActivity> getActivityByPilotIdAndStatus(
      Long pilotId, ActivityStatus status) {

    return pilotActivityRepository
        .findByPilotIdAndActivityStatusAndIsActiveTrue(pilotId, status);
  }

  @Override
  public PilotActivity getActivityByPilotIdAndStatusAndStartNodeIdAndStartNodeType(
          Long pilotId, ActivityStatus status, Long nodeId, NodeType nodeType) {

    return pilotActivityRepository
          .findTopByPilotIdAndActivityStatusAndStartNodeIdAndStartNodeTypeAndIsActiveTrueOrderByExpectedStartTimestampDesc(
                  pilotId, status, nodeId, nodeType);
  }

  @Override
  public PilotActivity getActivityByPilotIdAndStatusAndEndNodeIdAndEndNodeType(
      Long pilotId, ActivityStatus status, Long nodeId, NodeType nodeType) {

    return pilotActivityRepository
        .findTopByPilotIdAndActivityStatusAndEndNodeIdAndEndNodeTypeAndIsActiveTrueOrderByExpectedStartTimestampDesc(
            pilotId, status, nodeId, nodeType);
  }

  /**
   * Latest means the highest expected start timestamp among active activities in that status. The
   * result is null when none match.
   */
  @Override
  public PilotActivity getLatestActivityByPilotIdAndStatus(
          Long pilotId, ActivityStatus status) {
    return pilotActivityRepository
            .findTopByPilotIdAndActivityStatusAndIsActiveTrueOrderByExpectedStartTimestampDesc(
                    pilotId, status);
  }

  @Override
  public List<PilotActivity> getActivityByPilotTripId(Long pilotTripId) {
    List<PilotActivity> activities =
        pilotActivityRepository.findByPilotTripIdAndIsActiveTrue(pilotTripId);
    // Every activity returned must have an actual completion time, because Comparator.comparing
    // throws on a null key. The repository list is sorted in place.
    activities.sort(Comparator.comparing(PilotActivity::getActualCompletionTime));
    return activities;
  }

  @Override
  public Map<PilotActivity, List<PilotActivityPlan>> getActivityToPlanMap(List<Long> dutyIds) {
    List<PilotActivity> activities = getPilotActivitiesByDutyIdIn(dutyIds);
    Map<Long, List<PilotActivityPlan>> activityIdToPlanMapByActivities = activityPlanService
            .getActivityIdToPlanMapByActivities(activities);
    // Duplicate activity ids would make toMap throw.
    Map<Long, PilotActivity> activityMap = activities.stream()
        .collect(Collectors.toMap(PilotActivity::getId, Function.identity()));
    // Keys are PilotActivity objects, not ids. Activities with no entry in the plan map are left
    // out.
    return activityIdToPlanMapByActivities.entrySet().stream()
        .collect(Collectors.toMap(es -> activityMap.get(es.getKey()), Map.Entry::getValue));
  }

  @Override
  public List<Long> activityIdsTakenByPilotsOnThatDate(DateTime startTime, DateTime endTime) {
    List<PilotActivity> pilotActivities =
        pilotActivityRepository.findByActualCompletionTimeBetweenAndIsActiveTrue(startTime, endTime);
    List<Long> activityIds = new ArrayList<>();
    for (PilotActivity currentActivity : pilotActivities) {
      activityIds.add(currentActivity.getId());
    }
    return activityIds;
  }

  @Override
  public List<PilotActivity> activitiesCompletedBetweenThatDate(DateTime startTime, DateTime endTime) {
    return pilotActivityRepository.findByActualCompletionTimeBetweenAndIsActiveIsTrue(startTime, endTime);
  }

  @Override
  public Map<Long, List<PilotActivity>> activitiesWithGivenTripIds(List<Long> tripIds) {
    List<PilotActivity> pilotActivities =
        pilotActivityRepository.findByIsActiveTrueAndPilotTripIdIn(tripIds);
    return pilotActivities.stream().collect(groupingBy(PilotActivity::getPilotTripId));
  }

  @Override
  public Map<Long, List<PilotActivity>> activitiesTakenByPilotsOnThatDate(DateTime startTime, DateTime endTime) {
    List<PilotActivity> pilotActivities =
        pilotActivityRepository.findByActualCompletionTimeBetweenAndIsActiveIsTrue(startTime, endTime);
    return pilotActivities.stream().collect(groupingBy(PilotActivity::getPilotId));
  }


  @Override
  public List<PilotActivity> activitiesTakenByPilotOnThatDate(Long pilotId, DateTime startTime, DateTime endTime) {
    return pilotActivityRepository.findByPilotIdAndActualCompletionTimeBetweenAndIsActiveIsTrue(
        pilotId, startTime, endTime);
  }

  @Override
  public Map<Long, List<PilotActivity>> getActivitiesForDutyIdsIn(List<Long> pilotDutyIds) {
    // Unlike the other lookups here, this query name carries no isActive condition, so inactive
    // activities are included.
    return pilotActivityRepository.findByPilotDutyIdIn(pilotDutyIds)
            .stream().collect(groupingBy(PilotActivity::getPilotDutyId));

  }

}
