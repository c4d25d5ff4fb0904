package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.pilot.TrackingDto;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.HopPolylineDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotActionRequestDTO;
import com.dortavik.prime.tracking.pilot.common.dto.trip.LinehaulTripDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.enums.ClientWareHouseLocationAccuracy;
import com.dortavik.prime.tracking.pilot.common.enums.HistoryTriggerSource;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidActionException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.activity.PilotActivityRepository;
import com.dortavik.prime.tracking.pilot.common.service.ActivityActionValidation;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityWiseDrivingBehaviourService;
import com.dortavik.prime.tracking.pilot.common.service.AsyncLazyService;
import com.dortavik.prime.tracking.pilot.common.service.ClientWarehouseService;
import com.dortavik.prime.tracking.pilot.common.service.DutyAutoActionService;
import com.dortavik.prime.tracking.pilot.common.service.HopPolylineService;
import com.dortavik.prime.tracking.pilot.common.service.IvrService;
import com.dortavik.prime.tracking.pilot.common.service.PilotPenaltyService;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTrackingTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppActivityService;
import com.dortavik.prime.tracking.pilot.common.service.events.EventSendingService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.PilotPoolCacheService;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import lombok.extern.slf4j.Slf4j;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Reads pilot activities, saves them with optimistic locking, and applies start/end actions from
 * the app, the system and PSE, including their side effects.
 */
@Slf4j
@Service
public class ActivityServiceImpl implements ActivityService {

  /**
   * This logger is kept apart from the class logger so lock conflicts can be routed on their own;
   * they are logged at trace level only.
   */
  private static Logger optimisticLockExceptionLogger = LoggerFactory.getLogger("optimisticLockExceptions");
  @Autowired
  public PilotActivityRepository pilotActivityRepository;

  @Autowired
  public ActivityPlanService activityPlanService;

  @Autowired
  HopPolylineService hopPolylineService;

  @Autowired
  IvrService ivrService;

  @Autowired
  ClientWarehouseService clientWarehouseService;

  @Autowired
  DutyAutoActionService dutyAutoActionService;

  @Autowired
  PilotPenaltyService pilotPenaltyService;

  @Autowired
  private VehicleTrackingTriggerService vehicleTrackingTriggerService;

  @Autowired
  private EventSendingService pilotEventSendingService;

  @Lazy
  @Autowired
  private AsyncLazyService asyncLazyService;

  @Autowired
  private PilotAppActivityService pilotAppActivityService;

  @Autowired
  private PilotPoolCacheService pilotPoolCacheService;

  @Autowired
  private ActivityActionValidation activityActionValidation;

  @Autowired
  private ActivityWiseDrivingBehaviourService activityWiseDrivingBehaviourService;

  @Autowired
  private PilotTripService pilotTripService;

  @Override
  public Map<Long, List<PilotActivity>> getActivityIdToSameVehicleActivityMap(List<Long> activityIds) {
    if (CollectionUtils.isEmpty(activityIds)) {
      return new HashMap<>();
    }
    List<PilotActivity> activities = getByIdList(activityIds);
    Map<Long, List<PilotActivity>> activityIdToSameVehicleActivityMap = new HashMap<>();
    Set<Long> dutyIds = activities.stream().map(PilotActivity::getPilotDutyId).collect(Collectors.toSet());
    List<PilotActivity> allActivities = getPilotActivitiesByDutyIdIn(new ArrayList<>(dutyIds));
    Map<Long, List<PilotActivity>> dutyIdToActivityMap =
        allActivities.stream().collect(Collectors.groupingBy(PilotActivity::getPilotDutyId));
    activities.forEach(activity -> {
      if (activity.getVehicleNumber() == null) {
        activityIdToSameVehicleActivityMap.put(activity.getId(), Collections.singletonList(activity));
        return;
      }
      List<PilotActivity> sameVehicleActivities = dutyIdToActivityMap.containsKey(activity.getPilotDutyId()) ?
          dutyIdToActivityMap.get(activity.getPilotDutyId()).stream()
              .filter(x -> activity.getVehicleNumber().equals(x.getVehicleNumber())).collect(Collectors.toList())
          : new ArrayList<>();
      activityIdToSameVehicleActivityMap.put(activity.getId(), sameVehicleActivities);
    });
    return activityIdToSameVehicleActivityMap;
  }

  @Override
  public PilotActivity getById(Long id) {
    Optional<PilotActivity> optionalPilotActivity = pilotActivityRepository.findById(id);
    return optionalPilotActivity.orElse(null);
  }

  @Override
  public PilotActivity getByIdAndIsActive(Long id) {
    return pilotActivityRepository.findByIdAndIsActiveIsTrue(id);
  }

  @Override
  public PilotActivity saveOptimistic(PilotActivity activity) {
    try {
      return pilotActivityRepository.save(activity);
    } catch (OptimisticLockingFailureException oex) {
      optimisticLockExceptionLogger.trace("OptimisticLockingFailureException {}", oex);
      throw new OptimisticLockingFailureException(oex.getMessage());
    }
  }

  @Override
  public void saveOptimistic(List<PilotActivity> activities) {
    try {
      pilotActivityRepository.saveAll(activities);
    } catch (OptimisticLockingFailureException oex) {
      optimisticLockExceptionLogger.trace("OptimisticLockingFailureException {}", oex);
      throw new OptimisticLockingFailureException(oex.getMessage());
    }
  }

  @Override
  public List<PilotActivity> getActivitiesForPlans(List<PilotActivityPlan> plans) {
    // Made distinct so each activity is fetched once even when several plans share it.
    List<Long> activityIds = plans.stream().map(PilotActivityPlan::getPilotActivityId).distinct().collect(Collectors.toList());
    return getByIdList(activityIds);
  }

  @Override
  public List<TrackingDto> getTrackingsForActivityPlanV2(List<TrackingDto> allTrackings, Long startTrackingId) {
    List<TrackingDto> currentActivityTrackings = new ArrayList<>();
    Optional<TrackingDto> startNode = allTrackings.stream().filter(x -> x.getId().equals(startTrackingId)).findAny();
    startNode.ifPresent(start -> {
      Optional<TrackingDto> endNode =
          allTrackings.stream().filter(x -> x.getStopSequence() > start.getStopSequence()
              && x.getJourneyId().equals(start.getJourneyId()) && x.getJourneyType().equals(start.getJourneyType())
              && !x.getNodeType().equals(NodeType.FUEL_PUMP))
              .min(Comparator.comparing(TrackingDto::getStopSequence));
      endNode.ifPresent(end ->
          currentActivityTrackings.addAll(allTrackings.stream()
              .filter(x -> x.getStopSequence() >= start.getStopSequence()
                  && x.getStopSequence() <= end.getStopSequence() && x.getJourneyType().equals(start.getJourneyType())
                  && x.getJourneyId().equals(start.getJourneyId())).collect(Collectors.toList()))
      );
    });
    return currentActivityTrackings;
  }


  @Override
  public Boolean isTripLegClosed(List<VehicleNodeTrackingDto> relevantNodeList) {
    LinehaulTripDto linehaulTripDto = vehicleTrackingTriggerService.lookupTripDtoForTripId(
        relevantNodeList.get(0).getJourneyType(), relevantNodeList.get(0).getJourneyId());
    return null != relevantNodeList.get(relevantNodeList.size() - 1).getActualInTimestamp() ||
        null == linehaulTripDto || null != linehaulTripDto.getClosedTimestamp();
  }

  @Override
  public Map<Long, PilotActivity> getIdToActivityMap(Collection<Long> pilotActivityIds) {
    if (CollectionUtils.isEmpty(pilotActivityIds)) {
      return new HashMap<>();
    }
    List<PilotActivity> activities = pilotActivityRepository.findAllById(pilotActivityIds);
    return activities.stream().collect(Collectors.toMap(PilotActivity::getId, x -> x));
  }


  /**
   * Picks the activity an action is checked against. The in-progress activity with the earliest
   * expected start comes first. Next is a planned one starting at the pilot's current node, else
   * the planned one with the lowest id. Last is the completed one with the latest completion.
   * Returns null when the duty has no active activity.
   */
  private PilotActivity getFirstActivityForAction(Long dutyId, Long pilotId) {
    List<PilotActivity> activities = pilotActivityRepository.findByPilotDutyIdAndIsActiveTrueOrderByExpectedStartTimestamp(dutyId);

    List<PilotActivity> plannedActivities = activities.stream().filter(x -> x.getActivityStatus().equals(ActivityStatus.PLANNED)).collect(
        Collectors.toList());
    List<PilotActivity> inProgressActivities = activities.stream().filter(x -> x.getActivityStatus().equals(ActivityStatus.IN_PROGRESS)).collect(
        Collectors.toList());
    List<PilotActivity> completedActivities = activities.stream().filter(x -> x.getActivityStatus().equals(ActivityStatus.COMPLETED)).collect(
        Collectors.toList());

    PilotActivity firstActivity = null;
    if (!CollectionUtils.isEmpty(inProgressActivities)) {
      firstActivity = inProgressActivities.get(0);
    }
    if (firstActivity == null && !CollectionUtils.isEmpty(plannedActivities)) {
      PilotCacheObject pilotStates = pilotPoolCacheService.get(pilotId, true);
      firstActivity = plannedActivities.stream().filter(x -> x.getStartNode().equals(pilotStates.getCurrentNodeDto())).findAny()
          .orElse(plannedActivities.stream().min(Comparator.comparing(PilotActivity::getId)).orElse(null));
    }
    if (firstActivity == null && !CollectionUtils.isEmpty(completedActivities)) {
      firstActivity = completedActivities.stream().max(Comparator.comparing(PilotActivity::getActualCompletionTime)).orElse(null);
    }
    return firstActivity;
  }


  /**
   * Returns null, with nothing changed, when the request has no activity id, the activity is not
   * found, or validation rejects a non-hard update. A hard update skips validateAction, but trip
   * verification still runs.
   */
  @Override
  public PilotDuty modifyPilotActivity(
      User pilot, PilotDuty duty, HistoryTriggerSource historyTriggerSource,
      PilotActionRequestDTO actionDto, boolean hardUpdate) throws InvalidActionException {
    if (null == actionDto.getActivityId()) {
      return null;
    }
    PilotActivity activity = getById(actionDto.getActivityId());
    if (null == activity) {
      return null;
    }

    // Clamps the end time so completion never precedes the start. A time before the actual start
    // becomes now. If the actual start itself is in the future, the second check wins and sets
    // start plus 1 ms.
    if (actionDto.getActionType() == PilotDutyActionType.ACTIVITY_END) {
      DateTime executionTimestamp = DateTime.now();
      if (actionDto.getTimestamp().isBefore(activity.getActualStartTimestamp())) {
        actionDto.setTimestamp(DateTime.now());
      }
      if (activity.getActualStartTimestamp().isAfter(executionTimestamp)) {
        actionDto.setTimestamp(activity.getActualStartTimestamp().plus(1L));
      }
    }

    // Captured before any change so the async state-change hook fires only when the status really
    // moves.
    ActivityStatus oldStatus = activity.getActivityStatus();
    verifyAlertForEWayBill(pilot, activity, actionDto, historyTriggerSource);
    // Computed before this action saves anything, so validation sees the duty as it stood.
    PilotActivity firstActivity = getFirstActivityForAction(duty.getId(), pilot.getId());

    List<PilotActivity> coPilotActivities = pilotAppActivityService.getCoPilotActivities(actionDto.getActivityId());

    if (!hardUpdate)
      if (!activityActionValidation.validateAction(pilot, duty, activity, firstActivity, coPilotActivities, actionDto, historyTriggerSource)) {
        return null;
      }
    activityActionValidation.validateTripVerification(actionDto, activity);

    if (actionDto.getActionType() == PilotDutyActionType.ACTIVITY_START) {
      log.info("On activity start");
      // Manual start is recorded for these sources only. The actual start and IN_PROGRESS are set
      // just once, so a repeated start moves neither.
      if (historyTriggerSource == HistoryTriggerSource.PILOT_APP ||
          historyTriggerSource == HistoryTriggerSource.SYSTEM ||
          historyTriggerSource == HistoryTriggerSource.PSE
      ) {
        activity.setManualStartTimestamp(actionDto.getTimestamp());
      }
      if (activity.getActualStartTimestamp() == null) {
        activity.setActualStartTimestamp(actionDto.getTimestamp());
        activity.setActivityStatus(ActivityStatus.IN_PROGRESS);
      }

      activity.setScannedAtStart(Boolean.TRUE);
      saveOptimistic(activity);
      log.info("Activity {} {}", activity.getId(), ActivityStatus.IN_PROGRESS);

      setAllPreviousActivitiesComplete(activity);
      updateActivityPlanAndHistory(activity, actionDto, historyTriggerSource);
      activityPlanService.updatePilotRoleOnActivityStart(activity, coPilotActivities);
      if (activity.getStartNodeType().equals(NodeType.PITSTOP)) {
        pilotPenaltyService.applyPenaltiesForPilotIndisciplineOnActivityStart(activity);
      }
      // An activity with no vehicle that ends at a pitstop gets a scheduled end event, with the
      // time taken from the hop polyline when one exists.
      if (activity.getVehicleNumber() == null && activity.getEndNodeType().equals(NodeType.PITSTOP)) {
        createActivityEndEvent(activity, getScheduledTimestampForActivityEnd(activity), null);
      }

    }
    else if (actionDto.getActionType() == PilotDutyActionType.ACTIVITY_END) {
      processActivityEnd(historyTriggerSource, activity, actionDto, pilot, duty, coPilotActivities);
    } else {
      updateActivityPlanAndHistory(activity, actionDto, historyTriggerSource);
    }

    // Only the primary pilot's action pushes the event, so a co-pilot's action pushes nothing.
    if (actionDto.getVehicleNodeTrackingId() != null && pilot.getIsPrimaryPilot()) {
      log.info("Push pilot base action events to tweak vehicle for pilotId {}", pilot.getId());
      pilotEventSendingService.pushActionEvent(actionDto, activity, historyTriggerSource);
    }
    if (activity.getActivityStatus() != oldStatus)
      asyncLazyService.afterActivityStateChangeAsync(activity, oldStatus, activity.getActivityStatus());
    return duty;
  }

  /**
   * Applies only to an in-progress activity with no vehicle: the end is the actual start plus the
   * polyline's increased delta. For example, a 10:00 start with a delta of 5,400,000 ms gives
   * 11:30. Otherwise, or with no polyline, it falls back to the expected completion.
   */
  private DateTime getScheduledTimestampForActivityEnd(PilotActivity activity) {
    if (activity.getVehicleNumber() == null && ActivityStatus.IN_PROGRESS.equals(activity.getActivityStatus())) {
      HopPolylineDto hopPolyline = hopPolylineService
          .getHopPolyline(activity.getStartNodeType(), activity.getStartNodeId(),
              activity.getEndNodeType(), activity.getEndNodeId(), true);
      if (hopPolyline == null) {
        return activity.getExpectedCompletionTimestamp();
      }
      return activity.getActualStartTimestamp().plus(hopPolyline.getIncreasedDeltaMillis().longValue());
    }
    return activity.getExpectedCompletionTimestamp();
  }


  /**
   * Ends this activity first, then co-pilot activities. A co-pilot's activity is auto-ended only
   * when this activity's role is not DRY_RUN and the co-pilot's role is DRY_RUN or the co-pilot is
   * primary in the pool cache. Roles come from the first plan of each activity.
   */
  private void processActivityEnd(HistoryTriggerSource historyTriggerSource, PilotActivity activity, PilotActionRequestDTO actionDto, User pilot, PilotDuty duty, List<PilotActivity> coPilotActivities) {
    activityWiseDrivingBehaviourService.saveActivityWiseDrivingBehaviourForActivity(activity.getId(), activity.getPilotId());
    processActivityEndForPilotActivity(historyTriggerSource, activity, actionDto, pilot, duty);

    Map<Long, List<PilotActivityPlan>> activityPlanMap = activityPlanService.getActivityIdToPlanMapByActivities(coPilotActivities);
    if (!CollectionUtils.isEmpty(activityPlanMap.get(activity.getId()))) {
      PilotRole currentActivityRole = activityPlanMap.get(activity.getId()).get(0).getPilotRole();
      if (!currentActivityRole.equals(PilotRole.DRY_RUN)) {
        for (PilotActivity pilotActivity : coPilotActivities) {
          if (!CollectionUtils.isEmpty(activityPlanMap.get(pilotActivity.getId()))) {
            try {
              PilotRole coPilotRole = activityPlanMap.get(pilotActivity.getId()).get(0).getPilotRole();
              PilotCacheObject pilotCacheObject = pilotPoolCacheService.get(pilotActivity.getPilotId(), true);
              if (coPilotRole.equals(PilotRole.DRY_RUN) || (pilotCacheObject != null && pilotCacheObject.getIsPrimary())) {
                dutyAutoActionService.autoActivityEnd(pilotActivity, actionDto.getTimestamp(), historyTriggerSource, Boolean.FALSE);
              }
            } catch (Exception e) {
              log.info("Exception while completing activity {}", pilotActivity.getId(), e);
            }
          }
        }
      }
    }
  }


  /**
   * Skips only an activity that is COMPLETED with both manual and actual completion times. The
   * actual completion is set just once, and the manual time comes from the app or PSE only, not
   * SYSTEM as on start.
   */
  private void processActivityEndForPilotActivity(HistoryTriggerSource historyTriggerSource, PilotActivity activity, PilotActionRequestDTO actionDto, User pilot, PilotDuty duty) {
    if (activity.getActivityStatus().equals(ActivityStatus.COMPLETED) && activity.getManualCompletionTimestamp() != null &&
        activity.getActualCompletionTime() != null) {
      log.info("Activity is already completed {}", activity.getId());
      return;
    }
    if (historyTriggerSource == HistoryTriggerSource.PILOT_APP || historyTriggerSource == HistoryTriggerSource.PSE) {
      activity.setManualCompletionTimestamp(actionDto.getTimestamp());
    }
    if (activity.getActualCompletionTime() == null) {
      activity.setActualCompletionTime(actionDto.getTimestamp());
      activity.setActivityStatus(ActivityStatus.COMPLETED);
    }
    // Reassigned so later steps use the entity returned by the save.
    activity = saveOptimistic(activity);
    log.info("Activity {} {}", activity.getId(), ActivityStatus.COMPLETED);
    updateActivityPlanAndHistory(activity, actionDto, historyTriggerSource);
    // Only PSE-ended activities create a pilot trip here.
    if (HistoryTriggerSource.PSE.equals(historyTriggerSource))
      pilotTripService.createPilotTripForActivityId(actionDto.getActivityId());
    checkDutyClosure(activity, pilot, duty, actionDto, historyTriggerSource, false);
  }

  /**
   * Places an e-way alert call only for client-warehouse actions by the driving pilot from the
   * app. Warehouses with PERFECT or MEDIUM location accuracy skip it. Interval 1 is used for end
   * or plan-reached actions, 0 otherwise.
   */
  private void verifyAlertForEWayBill(User pilot, PilotActivity activity, PilotActionRequestDTO actionDto,
                                      HistoryTriggerSource historyTriggerSource) {
    if (actionDto.getNodeType() != NodeType.CLIENT_WAREHOUSE)
      return;
    if (activity.getDrivingPilot() != null && activity.getDrivingPilot() == Boolean.TRUE && historyTriggerSource == HistoryTriggerSource.PILOT_APP) {
      ClientWarehouse cwh = clientWarehouseService.getById(actionDto.getNodeId());
      if (cwh.getLocationAccuracyNew() == ClientWareHouseLocationAccuracy.PERFECT || cwh.getLocationAccuracyNew() == ClientWareHouseLocationAccuracy.MEDIUM)
        return;
      Integer interval = 0;
      if (actionDto.getActionType() == PilotDutyActionType.ACTIVITY_END || actionDto.getActionType() == PilotDutyActionType.ACTIVITY_PLAN_REACHED)
        interval = 1;
      ivrService.makeEWayAlertCall(pilot.getId(), interval, actionDto.getVehicleNodeTrackingId());
    }
  }


}
