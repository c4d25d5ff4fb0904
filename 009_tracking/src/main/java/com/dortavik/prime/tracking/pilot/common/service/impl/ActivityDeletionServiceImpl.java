/*
 * Deactivates pilot activities and cleans up everything tied to them: later activities on the same
 * duty, co-pilot activities and their plans, the activity's own plans, the duty, the pilot and
 * vehicle caches, the allocation change log and alert events. The public entry points are the
 * id-based removal, the entity-based overloads, batch deletion, leave handling and vehicle-hold
 * events, and all activity deletions funnel through the nine-argument
 * deleteActivityAndRemoveFutureActivities and the private deleteThisActivity. Within
 * deleteThisActivity the order matters: plans are read first, the activity is saved inactive,
 * co-pilots are adjusted while the deleted activity's plans still exist, and only then does
 * postDeleteMethod delete those plans. The only state the service holds beyond injected beans is a
 * shared Random that supplies transaction ids.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.enums.PilotState;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.eda.service.CommandExecutor;
import com.dortavik.prime.tracking.pilot.common.converter.PilotActivityConverter;
import com.dortavik.prime.tracking.pilot.common.dto.PilotActivityDto;
import com.dortavik.prime.tracking.pilot.common.dto.events.PilotAlertEvent;
import com.dortavik.prime.tracking.pilot.common.dto.notification.PilotNotificationWrapper;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.BasicPilotInfoDTO;
import com.dortavik.prime.tracking.pilot.common.enums.DutyDeletionReason;
import com.dortavik.prime.tracking.pilot.common.enums.HistoryTriggerSource;
import com.dortavik.prime.tracking.pilot.common.enums.MessageType;
import com.dortavik.prime.tracking.pilot.common.enums.PilotAppNotificationType;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityAction;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityAssetStatus;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityMissReason;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityType;
import com.dortavik.prime.tracking.pilot.common.enums.node.NodeStatus;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.model.mysql.leave.PilotLeave;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.activity.PilotActivityRepository;
import com.dortavik.prime.tracking.pilot.common.service.ActivityActionValidation;
import com.dortavik.prime.tracking.pilot.common.service.ActivityDeletionService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityExtendedService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.AsyncLazyService;
import com.dortavik.prime.tracking.pilot.common.service.CashTrackingService;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.service.PilotAllocationChangeLogService;
import com.dortavik.prime.tracking.pilot.common.service.PilotPenaltyService;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripService;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppActivityService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppNotificationService;
import com.dortavik.prime.tracking.pilot.common.service.events.EventSendingService;
import com.dortavik.prime.tracking.pilot.common.service.handover.VehicleAssetHandoverService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.enums.AllocationEnums;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.ExtendedTrackingDtoV2;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.VehicleCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.PilotPoolCacheService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.VehiclePoolCacheService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.VehicleTrackingService;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.VehicleHoldEvent;
import com.dortavik.prime.tracking.pilot.common.util.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.BooleanUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class ActivityDeletionServiceImpl implements ActivityDeletionService {

  private static final Logger log = LoggerFactory.getLogger(ActivityDeletionServiceImpl.class);

  @Lazy
  @Autowired
  AsyncLazyService asyncLazyService;

  @Autowired
  ActivityService activityService;

  @Autowired
  PilotActivityConverter pilotActivityConverter;

  @Autowired
  ActivityPlanService activityPlanService;

  @Autowired
  PilotAllocationChangeLogService pilotAllocationChangeLogService;

  @Autowired
  DutyService dutyService;

  @Autowired
  PilotActivityRepository pilotActivityRepository;

  @Autowired
  PilotTripService pilotTripService;

  @Autowired
  PilotPenaltyService pilotPenaltyService;

  @Autowired
  PilotPoolCacheService pilotPoolCacheService;

  @Autowired
  VehiclePoolCacheService vehiclePoolCacheService;

  @Autowired
  CommandExecutor commandExecutor;

  @Autowired
  VehicleTrackingService vehicleTrackingService;

  @Autowired
  private VehicleAssetHandoverService vehicleAssetHandoverService;

  @Autowired
  private EventSendingService eventSendingService;

  @Autowired
  private ActivityActionValidation activityActionValidation;

  @Autowired
  private HubService hubService;

  @Autowired
  private CashTrackingService cashTrackingService;

  @Autowired
  @Lazy
  private PilotAppNotificationService pilotAppNotificationService;

  @Autowired
  private ActivityExtendedService activityExtendedService;

  @Autowired
  private PilotAppActivityService pilotAppActivityService;

  @Autowired
  private PrimePropertyService primePropertyService;

  /**
   * Source of transaction ids for removePilotActivity and deleteActivities. Values are arbitrary
   * longs, possibly negative, and nothing here makes them unique across calls.
   */
  private final Random random = new Random();

  /**
   * Front door for removal by id. A hub matching the location code is required even for activities
   * without a vehicle. Activities with a vehicle are first checked by the allocation validator.
   * Deletion then runs with a fresh random transaction id and no replacement pilots.
   */
  @Override
  public PilotActivityDto removePilotActivity(Long activityId,
      ActivityMissReason removingReason,
      String reason, Long userIdResponsibleForChange, String location) throws Exception {
    PilotActivity activity = activityService.getById(activityId);
    DateTime now = DateTime.now();
    Hub hub = hubService.findByHubCode(location);
    if (hub == null) {
      throw new PrimeException("No hub selected");
    }
    // Only vehicle-bound activities go through allocation validation; others skip straight to
    // deletion.
    if (null != activity.getVehicleNumber()) {
      Long vntId = null;
      Map<Long, List<PilotActivityPlan>> planMap = activityPlanService
          .activityPlansWithGivenActivityIds(
              Collections.singletonList(activityId));
      // The tracking id comes from the first plan of the activity. With no plans, vntId stays null
      // and the validator receives null.
      if (planMap.containsKey(activityId) && !planMap.get(activityId).isEmpty()) {
        vntId = planMap.get(activityId).get(0).getVehicleNodeTrackingId();
      }
      // The current time is passed for both timestamps, with the hub's id, so the check is made as
      // of this moment.
      activityActionValidation
          .validateUpdateAllocationRequest(new ArrayList<>(), Arrays.asList(activity), null, now,
              now, hub.getId(), vntId);
    }
    return deleteActivityAndRemoveFutureActivities(activityId, removingReason,
        random.nextLong(), reason, userIdResponsibleForChange, null);
  }

  /**
   * Wraps the entity overload, then queues a PILOT_ACTIVITY_CANCEL app notification with source
   * PSE and returns the result as a DTO. The notification is queued for whatever entity comes
   * back, including one that was already inactive and so returned unchanged.
   */
  @Override
  public PilotActivityDto deleteActivityAndRemoveFutureActivities(Long activityId,
      ActivityMissReason removingReason,
      Long transactionId, String reason, Long userIdResponsibleForChange,
      List<BasicPilotInfoDTO> newPilots)
      throws Exception {
    PilotActivity pilotActivity = deleteActivityAndRemoveFutureActivities(
        activityService.getById(activityId), removingReason, transactionId, reason,
        userIdResponsibleForChange, newPilots);
    asyncLazyService.notify(pilotActivity, PilotAppNotificationType.PILOT_ACTIVITY_CANCEL, null,
        HistoryTriggerSource.PSE);
    return pilotActivityConverter.convertToDto(pilotActivity);
  }

  /**
   * Soft delete with defaults: hardDelete false, asset check not yet done (so it will run), and
   * duty update enabled.
   */
  @Override
  public PilotActivity deleteActivityAndRemoveFutureActivities(PilotActivity pilotActivity,
      ActivityMissReason removingReason, Long transactionId, String reason,
      Long userIdResponsibleForChange, List<BasicPilotInfoDTO> newPilots)
      throws Exception {
    return deleteActivityAndRemoveFutureActivities(pilotActivity, removingReason,
        transactionId, reason,
        userIdResponsibleForChange, false, false, newPilots, true);
  }

  /**
   * Core deletion. An inactive activity is returned untouched, which makes repeated calls
   * harmless. A hard delete first reloads the entity from the repository and skips the status and
   * asset checks. A soft delete refuses IN_PROGRESS and COMPLETED activities. After this activity
   * is removed, later activities on its duty are cascaded. A dry-run cash notification is then
   * attempted.
   */
  @Override
  public PilotActivity deleteActivityAndRemoveFutureActivities(PilotActivity pilotActivity,
      ActivityMissReason removingReason, Long transactionId, String reason,
      Long userIdResponsibleForChange, Boolean hardDelete, boolean hasAssetChecked,
      List<BasicPilotInfoDTO> newPilots, Boolean checkDutyDeletion) throws Exception {
    if (hardDelete) {
      pilotActivity = activityService.getById(pilotActivity.getId());
    }
    if (!pilotActivity.getIsActive()) {
      return pilotActivity;
    }
    log.info("Request to delete PilotActivity with id = {} ", pilotActivity.getId());
    // A pilot id is required because every later step (caches, penalties, alerts) is keyed on it.
    if (pilotActivity.getPilotId() == null) {
      throw new PrimeException("No pilot to remove!");
    }
    if (!hardDelete) {
      if (pilotActivity.getActivityStatus() == ActivityStatus.IN_PROGRESS) {
        throw new PrimeException("Cannot remove pilot from IN_PROGRESS activity!");
      }
      if (pilotActivity.getActivityStatus() == ActivityStatus.COMPLETED) {
        throw new PrimeException("Cannot remove pilot from COMPLETED activity!");
      }
    }
    pilotActivity = deleteThisActivity(pilotActivity, removingReason,
        transactionId, reason,
        userIdResponsibleForChange, hardDelete, hasAssetChecked, newPilots, checkDutyDeletion);
    deleteFutureActivitiesForPilotActivity(pilotActivity, transactionId, userIdResponsibleForChange,
        newPilots, checkDutyDeletion);
    // postDeleteMethod already refreshed the pilot cache. A hard-deleted IN_PROGRESS activity gets
    // one more refresh after the cascade, so the cache reflects every activity the cascade
    // removed.
    if (hardDelete && pilotActivity.getActivityStatus() == ActivityStatus.IN_PROGRESS) {
      pilotPoolCacheService.update(pilotActivity.getPilotId());
    }
    sendDeleteNotification(pilotActivity);
    return pilotActivity;
  }

  /**
   * Cascade over the activities of the deleted activity's duty. A candidate must have a larger id
   * and must be system-created. Because && binds tighter than ||, it then qualifies if it is
   * PLANNED, or if it starts at a client warehouse with the same vehicle number and its start node
   * id equals the deleted activity's end node id. For example, after deleting activity 10 ending
   * at node 7, a non-PLANNED activity 12 starting at warehouse node 7 with the same vehicle
   * qualifies, while one starting at node 8 does not.
   */
  private void deleteFutureActivitiesForPilotActivity(PilotActivity pilotActivity, Long transactionId,
      Long userIdResponsibleForChange, List<BasicPilotInfoDTO> newPilots, Boolean checkDutyDeletion) {
    List<PilotActivity> pilotActivities = activityService
            .getPilotActivitiesByDuty(pilotActivity.getPilotDutyId());

    for (PilotActivity p : pilotActivities) {
      if (p.getId() > pilotActivity.getId() && (p.getActivityStatus().equals(ActivityStatus.PLANNED)
              || (p.getStartNodeType() == NodeType.CLIENT_WAREHOUSE && p.getVehicleNumber().equals(pilotActivity.getVehicleNumber()))
              && p.getStartNodeId().equals(pilotActivity.getEndNodeId())) && p.getId() > pilotActivity.getId() && canActivityBeDeleted(p, true)) {
        try {
          // Each match goes through deleteThisActivity rather than the cascading overload, so
          // there is no further cascade and no delete notification for it. The asset check is
          // marked as done, and the reason is fixed to OTHERS.
          deleteThisActivity(p, ActivityMissReason.OTHERS, transactionId, "prior activity has been deleted", userIdResponsibleForChange, false, true, newPilots, checkDutyDeletion);
        } catch (Exception e) {
          // A failing candidate is logged and the loop moves on, so one bad activity does not stop
          // the rest of the cascade.
          log.error("Exception e {}", e);
        }
      }
    }
  }

  /**
   * Only system-created activities may be removed automatically. Those starting at a client
   * warehouse also need deleteCwhActivity to be true. The cascade passes true, while the
   * vehicle-hold check passes false.
   */
  @Override
  public boolean canActivityBeDeleted(PilotActivity pilotActivity, Boolean deleteCwhActivity) {
    return !isActivityManuallyCreated(pilotActivity) && (deleteCwhActivity || !pilotActivity.getStartNodeType().equals(NodeType.CLIENT_WAREHOUSE));
  }

  /**
   * Any creator other than the system user counts as manual. That includes a null creator, since
   * equals(null) is false.
   */
  private boolean isActivityManuallyCreated(PilotActivity pilotActivity) {
    return !Constants.SYSTEM_USER.equals(pilotActivity.getCreatedBy());
  }

  /**
   * Removes only the given activity, using default flags. Unlike the cascading overloads it
   * neither touches later activities nor sends the dry-run notification.
   */
  @Override
  public PilotActivity deleteThisActivity(PilotActivity pilotActivity,
      ActivityMissReason missReason,
      Long transactionId, String reason, Long userIdResponsibleForChange,
      List<BasicPilotInfoDTO> newPilots)
      throws Exception {
    return deleteThisActivity(pilotActivity, missReason,
        transactionId, reason, userIdResponsibleForChange, false, false, newPilots, true);
  }

  /**
   * Handles a new leave. Every PLANNED duty of the pilot whose reporting time falls between the
   * leave's start and end is deleted through the duty service with reason REPORTING_TIME_IN_LEAVE.
   * This method itself changes no activity.
   */
  @Override
  public void deleteActivitiesForLeave(PilotLeave pilotLeave, Long updatedByUserId)
      throws Exception {
    Long pilotId = pilotLeave.getPilotId();
    DateTime leaveStart = pilotLeave.getStartTimestamp();
    DateTime leaveEnd = pilotLeave.getEndTimestamp();

    List<PilotDuty> dutiesReportingInLeave =
        dutyService.getDutiesWithReportingTimeBetweenAndPilotIdAndPilotDutyState(leaveStart,
            leaveEnd, pilotId,
            PilotDutyState.PLANNED);
    if (CollectionUtils.isEmpty(dutiesReportingInLeave)) {
      return;
    }

    for (PilotDuty pilotDuty : dutiesReportingInLeave) {
      dutyService.deletePilotDuty(pilotDuty, true, DutyDeletionReason.REPORTING_TIME_IN_LEAVE);
    }
  }

  /**
   * Batch soft delete. Each activity gets its own random transaction id and a null miss reason,
   * and goes through the entity overload, so no async cancel notification is queued. An exception
   * for one activity is printed and the loop continues with the next.
   */
  @Override
  public void deleteActivities(List<PilotActivity> pilotActivityList, String reason,
      Long associatedUserId) {
    if (CollectionUtils.isEmpty(pilotActivityList)) {
      return;
    }
    for (PilotActivity pilotActivity : pilotActivityList) {
      try {
        deleteActivityAndRemoveFutureActivities(pilotActivity, null,
            random.nextLong(), reason, associatedUserId, null);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Removes one activity without cascading. It stops early if the activity is already inactive.
   * Otherwise it runs the checks, marks the activity inactive, adjusts co-pilots, deletes the
   * plans and records the change, applies the indiscipline penalty, and finally publishes an
   * UNALLOCATED alert.
   */
  private PilotActivity deleteThisActivity(PilotActivity pilotActivity,
      ActivityMissReason missReason,
      Long transactionId, String reason, Long userIdResponsibleForChange, Boolean hardDelete,
      boolean hasAssetChecked, List<BasicPilotInfoDTO> newPilots, Boolean checkDutyDeletion)
      throws Exception {
    if (!pilotActivity.getIsActive()) {
      return pilotActivity;
    }
    // Plans are captured before anything changes. They are later passed to the co-pilot logic,
    // deleted in postDeleteMethod and logged, so this list is the record of what was removed.
    List<PilotActivityPlan> plans = activityPlanService
        .findAllActivePlanByPilotActivityId(pilotActivity.getId());
    if (!hardDelete && !hasAssetChecked) {
      // Asset and trip-advance checks run before any write, so a failure leaves the activity
      // active. The cascade skips them because it passes hasAssetChecked as true.
      checkAssetStatus(userIdResponsibleForChange, pilotActivity, plans);
    }
    // This reason string must match exactly. It triggers the indiscipline preconditions before the
    // activity changes and the penalty after deletion.
    if ("Pilot Indiscipline ( Refused/Not reported/Absent)".equals(reason)) {
      validatePilotIndiscipline(pilotActivity);
    }
    pilotActivity.setIsActive(false);
    pilotActivity.setLastUpdatedBy(userIdResponsibleForChange);
    // The reason is appended after a semicolon. For example, comments "late" with reason "swap"
    // become "late;swap". Null comments become just the reason, and a null reason appends the text
    // "null".
    pilotActivity.setComments(
        (null == pilotActivity.getComments() ? "" : pilotActivity.getComments() + ";") + reason);
    PilotActivity savedPilotActivity = activityService.saveOptimistic(pilotActivity);

    // Runs after the inactive flag is saved but before postDeleteMethod deletes the plans, because
    // it re-reads this activity's plans to decide how to promote co-pilots.
    updateCopilotActivities(pilotActivity, newPilots, plans, userIdResponsibleForChange);

    // Co-pilot plans are resequenced only when the activity had plans and the change was made by a
    // real user or for a BREACH miss reason. Automatic system deletions for other reasons leave
    // co-pilot plans alone.
    if (!plans.isEmpty() && (!Constants.SYSTEM_USER.equals(userIdResponsibleForChange)
        || (missReason != null && missReason.equals(ActivityMissReason.BREACH)))) {
      updateCopilotPlans(pilotActivity, plans, userIdResponsibleForChange);
    }

    postDeleteMethod(savedPilotActivity, plans, missReason,
        transactionId, reason, userIdResponsibleForChange, checkDutyDeletion);
    if ("Pilot Indiscipline ( Refused/Not reported/Absent)".equals(reason)) {
      pilotPenaltyService
          .processIndisciplinePenaltyOnActivityDelete(savedPilotActivity, userIdResponsibleForChange);
    }
    // The alert and the allocation change event use the first plan's tracking id. An activity
    // without plans publishes neither.
    if (!plans.isEmpty()) {
      PilotAlertEvent alertEvent = PilotAlertEvent.builder()
          .eventType(PilotAlertEvent.EventType.UNALLOCATED)
          .pilotId(pilotActivity.getPilotId())
          .vntId(plans.get(0).getVehicleNodeTrackingId())
          .eventTimestamp(DateTime.now())
          .build();
      if (null != plans.get(0).getVehicleNodeTrackingId()) {
        activityService.createAllocationChangeEvent(plans.get(0).getVehicleNodeTrackingId());
      }
      eventSendingService.publishEvent(alertEvent, MessageType.PILOT_TRACKING_ALERT_EVENT, null);
    }
    return pilotActivity;
  }

  /**
   * Turns the handover service's asset status into a blocking exception for the three "given"
   * states. Any other status lets deletion proceed. These are plain Exceptions, not
   * PrimeException.
   */
  private void checkAssetStatus(Long userIdResponsibleForChange, PilotActivity pilotActivity,
      List<PilotActivityPlan> plans)
      throws Exception {
    ActivityAssetStatus assetStatus = vehicleAssetHandoverService
        .hasAssets(pilotActivity, plans, userIdResponsibleForChange);
    if (assetStatus == ActivityAssetStatus.VEHICLE_ASSETS_GIVEN) {
      throw new Exception(
          "Pilot has assets. Please take handover from him first and update in the system.");
    } else if (assetStatus == ActivityAssetStatus.TRIP_ADVANCE_GIVEN) {
      throw new Exception("Trip advance has been given to the pilot already. Please settle it first");
    } else if (assetStatus == ActivityAssetStatus.TRIP_ADVANCE_AND_VEHICLE_ASSETS_GIVEN) {
      throw new Exception("Trip advance and vehicle assets has been "
          + "given to the pilot already. Please settle it first and update in the system.");
    }
  }

  /**
   * Indiscipline is accepted only when the pilot's cached state is VEHICLE_ASSIGNED, and a missing
   * cache entry is rejected too. For example, an activity starting 30 minutes from now passes the
   * time check, while one starting in 90 minutes fails.
   */
  private void validatePilotIndiscipline(PilotActivity pilotActivity) throws Exception {
    PilotCacheObject pilotStates = pilotPoolCacheService
        .get(pilotActivity.getPilotId(), true);
    if (pilotStates == null || !pilotStates.getPilotState().equals(PilotState.VEHICLE_ASSIGNED)) {
      throw new Exception(
          "Pilot is not available at Pitstop. Activity cannot be deleted with reason Pilot "
              + "Indiscipline.");
    }
    // Activities starting more than an hour from now are rejected; ones already past their start
    // are allowed.
    if (pilotActivity.getExpectedStartTimestamp().isAfter(DateTime.now().plus(Constants.MILLIS_IN_HOUR))) {
      throw new Exception(
          "Activity is not starting in the next hour. Activity cannot be deleted with "
              + "reason Pilot Indiscipline.");
    }
  }

  /**
   * Applies only when the deleted activity's first plan is DRY_RUN with a tracking id. If no
   * still-active co-pilot at stop 0 of that tracking id ends at the deleted end node, that node is
   * removed from every non-dry-run co-pilot's plans and the rest are renumbered. The deleted
   * activity is already saved inactive, so the isActive filter keeps its own end node out of the
   * comparison.
   */
  private void updateCopilotPlans(PilotActivity pilotActivity, List<PilotActivityPlan> plans,
      Long userIdResponsibleForChange) {
    PilotRole pilotRole = plans.get(0).getPilotRole();
    Long startVntId = plans.get(0).getVehicleNodeTrackingId();
    if (pilotRole.equals(PilotRole.DRY_RUN) && startVntId != null) {
      List<PilotActivityPlan> startPlans = activityPlanService
          .getActivityPlansForTrackingIdAndStopSeq0(startVntId);
      Set<Long> activityIds = startPlans.stream()
          .map(PilotActivityPlan::getPilotActivityId).collect(Collectors.toSet());
      List<PilotActivity> coPilotActivities = activityService
          .getByIdList(new ArrayList<>(activityIds));
      coPilotActivities = coPilotActivities.stream().filter(AbstractEntity::getIsActive)
          .collect(Collectors.toList());
      List<NodeDto> endNodes = coPilotActivities.stream().map(PilotActivity::getEndNode)
          .collect(Collectors.toList());
      if (!endNodes.contains(pilotActivity.getEndNode())) {
        List<PilotActivityPlan> plansToUpdate = new ArrayList<>();
        List<PilotActivityPlan> plansToDelete = new ArrayList<>();
        Set<Long> nonDryRunActivities = startPlans.stream()
            .filter(x -> !x.getPilotRole().equals(PilotRole.DRY_RUN))
            .map(PilotActivityPlan::getPilotActivityId).collect(Collectors.toSet());
        Map<Long, List<PilotActivityPlan>> coPilotPlans = activityPlanService
            .getActivityIdToPlanMap(nonDryRunActivities, false);
        for (Long activityId : coPilotPlans.keySet()) {
          List<PilotActivityPlan> activityPlans = coPilotPlans.get(activityId);
          // Each co-pilot activity's remaining plans are renumbered from 0, and maxSequence is set
          // to the plan count minus two. For example, plans at A, B (the deleted end node) and C
          // become A=0 and C=1 with maxSequence 1. That equals the last index only when exactly
          // one plan is dropped.
          Integer maxSequence = activityPlans.size() - 2;
          Integer nodeSequence = 0;
          for (PilotActivityPlan plan : activityPlans) {
            if (pilotActivity.getEndNode().equals(new NodeDto(plan.getNodeId(), plan.getNodeType()))) {
              plansToDelete.add(plan);
            } else {
              plan.setNodeSequence(nodeSequence);
              plan.setMaxSequence(maxSequence);
              plansToUpdate.add(plan);
              nodeSequence++;
            }
          }
        }
        // Updates are written before deletions, and both lists cover every affected co-pilot
        // activity, so all changes go out in one pass.
        activityPlanService.updatePlans(plansToUpdate);
        activityPlanService.deletePlans(plansToDelete, userIdResponsibleForChange);
      }
    }
  }

  /**
   * Reassigns driving duties when a non-dry-run pilot is removed from a shared trip. The newPilots
   * list describes replacement pilots and suppresses changes it already covers. Any exception is
   * logged and swallowed, so co-pilot problems never block the deletion itself.
   */
  private void updateCopilotActivities(PilotActivity pilotActivity,
      List<BasicPilotInfoDTO> newPilots,
      List<PilotActivityPlan> plansToBeDeleted, Long userIdResponsibleForChange) {
    try {
      // The property-gated promotion runs first. The plans of the deleted activity are then
      // re-read, and they still exist because plan deletion happens later in postDeleteMethod.
      updateCoPilotActivitiesOnActivityDeletion(pilotActivity.getId());
      List<PilotActivityPlan> plans = activityPlanService
          .findAllActivePlanByPilotActivityId(pilotActivity.getId());
      if (CollectionUtils.isEmpty(plans)) {
        return;
      }
      PilotRole roleToBeDeleted = plans.get(0).getPilotRole();
      Long activityIdToBeDeleted = pilotActivity.getId();
      Long trackingId = plans.get(0).getVehicleNodeTrackingId();
      // All plans at node sequence 0 for the same tracking id are sorted by role into PRIMARY,
      // DRY_RUN and DOUBLE_DRIVER. Other roles are ignored.
      List<PilotActivityPlan> allPilotPlans = activityPlanService
          .getActivityPlanByTrackingIdAndNodeSequence(trackingId, 0);
      List<PilotActivityPlan> dryRunPlans = new ArrayList<>();
      List<PilotActivityPlan> primaryPlans = new ArrayList<>();
      List<PilotActivityPlan> ddPlans = new ArrayList<>();
      List<PilotActivityPlan> nonDrivingPlans = new ArrayList<>();
      allPilotPlans.forEach(x -> {
        switch (x.getPilotRole()) {
          case PRIMARY:
            primaryPlans.add(x);
            break;
          case DRY_RUN:
            dryRunPlans.add(x);
            break;
          case DOUBLE_DRIVER:
            ddPlans.add(x);
            break;
          default:
            break;
        }
      });

      boolean drivingPilotExists = false;
      boolean validDDexists = false;
      boolean validPrimaryExists = false;
      // The flags record what the replacement pilots already cover: any driving pilot, exactly two
      // double drivers, or exactly one primary. With null or empty newPilots all three stay false.
      if (!CollectionUtils.isEmpty(newPilots)) {
        BasicPilotInfoDTO drivingPilot = newPilots.stream()
            .filter(BasicPilotInfoDTO::getDrivingPilot).findAny().orElse(null);
        if (drivingPilot != null) {
          drivingPilotExists = true;
        }
        List<BasicPilotInfoDTO> ddPilots = newPilots.stream()
            .filter(x -> x.getPilotRole().equals(PilotRole.DOUBLE_DRIVER))
            .collect(Collectors.toList());
        if (ddPilots != null && ddPilots.size() == 2) {
          validDDexists = true;
        }
        List<BasicPilotInfoDTO> primaryPilots = newPilots.stream()
            .filter(x -> x.getPilotRole().equals(PilotRole.PRIMARY)).collect(Collectors.toList());
        if (primaryPilots != null && primaryPilots.size() == 1) {
          validPrimaryExists = true;
        }
      }

      // only CWh deletion
      if (pilotActivity.getEndNodeType().equals(NodeType.CLIENT_WAREHOUSE) && !CollectionUtils
          .isEmpty(dryRunPlans)) {
        List<Long> coPilotActivityIds = dryRunPlans.stream()
            .map(PilotActivityPlan::getPilotActivityId)
            .collect(Collectors.toList());
        List<PilotActivity> coPilotActivities = activityService.getByIdList(coPilotActivityIds);
        coPilotActivities = coPilotActivities.stream().filter(AbstractEntity::getIsActive)
            .collect(Collectors.toList());
        List<Long> notEligibleForPromotion = coPilotActivities.stream()
            .filter(x -> !x.getEndNode().equals(pilotActivity.getEndNode()))
            .map(PilotActivity::getId)
            .collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(coPilotActivities)) {
          // Promotion candidates are the dry-run plans whose active co-pilot does not end
          // somewhere else. If every one ends at the deleted end node, all of them are candidates.
          nonDrivingPlans = dryRunPlans.stream()
              .filter(x -> !notEligibleForPromotion.contains(x.getPilotActivityId()))
              .collect(Collectors.toList());
        }
      }

      Boolean drivingPilotPulled = Boolean.FALSE;
      // Removing a dry-run pilot never promotes anyone.
      if (!roleToBeDeleted.equals(PilotRole.DRY_RUN)) {
        if (!CollectionUtils.isEmpty(nonDrivingPlans)) {
          // Candidates are tried in ascending plan id. The first one whose node is not LEFT and
          // that does not belong to the deleted activity is chosen.
          nonDrivingPlans.sort(Comparator.comparing(pilotActivityPlan -> pilotActivityPlan.getId()));
          PilotActivityPlan chosenPlan = null;
          for (PilotActivityPlan nonDrivingPlan : nonDrivingPlans) {
            if (!nonDrivingPlan.getNodeStatus().equals(NodeStatus.LEFT)
                && !nonDrivingPlan.getPilotActivityId().equals(activityIdToBeDeleted)) {
              chosenPlan = nonDrivingPlan;
              break;
            }
          }

          // update chosen pilot and activity
          if (chosenPlan != null) {
            PilotActivity chosenActivity = activityService.getById(chosenPlan.getPilotActivityId());
            if (chosenActivity != null) {
              boolean activityOrActivityPlanUpdated = false;
              List<PilotActivityPlan> chosenPlans = activityPlanService
                  .findAllActivePlanByPilotActivityId(chosenActivity.getId());
              chosenActivity.setActivityType(ActivityType.TRIP);
              // The chosen co-pilot becomes the driver, with the deleted activity's expected
              // completion time, only if the deleted pilot was driving and no replacement driver
              // was supplied.
              if (pilotActivity.getDrivingPilot() && !drivingPilotExists) {
                chosenActivity.setDrivingPilot(true);
                chosenActivity.setExpectedCompletionTimestamp(pilotActivity.getExpectedCompletionTimestamp());
                activityOrActivityPlanUpdated = true;
              }

              // Once any candidate activity is found, the double-driver fallback below is skipped,
              // even if nothing on the chosen activity ends up saved.
              drivingPilotPulled = Boolean.TRUE;

              List<PilotActivityPlan> plansToBeAdded = new ArrayList<>();
              // When the replacement pilots already form a valid crew, or the system made the
              // change, the chosen co-pilot keeps its own plans.
              if (validDDexists || validPrimaryExists || userIdResponsibleForChange.equals(Constants.SYSTEM_USER)) {
                //DO NOTHING
              } else {
                activityOrActivityPlanUpdated = true;
                int i = 0;
                // The deleted plans are walked in order while a pointer moves through the chosen
                // plans. A node match copies role and sequences, and a miss creates a new plan for
                // the chosen activity. For example, deleted [A,B,C] against chosen [A,C] updates A
                // and C and appends a new B.
                for (PilotActivityPlan pap : plansToBeDeleted) {
                  if (i < chosenPlans.size() && chosenPlans.get(i).getNodeId().equals(pap.getNodeId())
                          && chosenPlans.get(i).getNodeType().equals(pap.getNodeType())) {
                    chosenPlans.get(i).setPilotRole(roleToBeDeleted);
                    chosenPlans.get(i).setMaxSequence(pap.getMaxSequence());
                    chosenPlans.get(i).setNodeSequence(pap.getNodeSequence());
                    i++;
                  } else {
                    PilotActivityPlan newPlan = new PilotActivityPlan(pap, chosenActivity.getId());
                    plansToBeAdded.add(newPlan);
                  }
                }
                chosenPlans.addAll(plansToBeAdded);
              }

              // Writes happen only when something changed. The change log then records the chosen
              // activity with its full plan list.
              if (activityOrActivityPlanUpdated) {
                activityService.saveOptimistic(chosenActivity);
                activityPlanService.save(chosenPlans);
                pilotAllocationChangeLogService
                    .logAllocationChangeActivity(chosenActivity, chosenPlans, ActivityAction.UPDATE,
                        "Activity deletion of non dry run pilot", null);
              }
            }
          }
        }

        //update the other pilot to driving if required
        if (!drivingPilotPulled && roleToBeDeleted.equals(PilotRole.DOUBLE_DRIVER) && !validDDexists) {
          PilotActivityPlan otherDDPlan = null;
          for (PilotActivityPlan plan : ddPlans) {
            if (!plan.getPilotActivityId().equals(activityIdToBeDeleted)) {
              otherDDPlan = plan;
              break;
            }
          }
          if (otherDDPlan != null) {
            PilotActivity otherDriverActivity = activityService.getById(otherDDPlan.getPilotActivityId());
            if (otherDriverActivity != null) {
              otherDriverActivity.setDrivingPilot(true);
              List<PilotActivityPlan> otherDriverPlanList = activityPlanService.findAllActivePlanByPilotActivityId(otherDDPlan.getPilotActivityId());
              for (PilotActivityPlan plan : otherDriverPlanList) {
                plan.setPilotRole(PilotRole.PRIMARY);
              }
              activityService.saveOptimistic(otherDriverActivity);
              activityPlanService.save(otherDriverPlanList);
              pilotAllocationChangeLogService.logAllocationChangeActivity(otherDriverActivity,
                  otherDriverPlanList, ActivityAction.UPDATE,
                  "Activity deletion of non dry run pilot", null);
            }
          }
        }
      }
    } catch (Exception e) {
      log.error("updateCopilotActivities {}", e);
    }
  }

  /**
   * Runs after the activity is saved inactive. It deletes the captured plans, optionally updates
   * the duty, and refreshes the pilot cache, plus the vehicle cache when a vehicle is set.
   * COMPLETED activities also get their trip and extended records updated, and the deletion is
   * logged under the transaction id.
   */
  private void postDeleteMethod(PilotActivity savedPilotActivity,
      List<PilotActivityPlan> plans, ActivityMissReason missReason, Long transactionId,
      String reason, Long userIdResponsibleForChange, Boolean checkDutyDeletion) {
    activityPlanService.deletePlans(plans, userIdResponsibleForChange);
    if (checkDutyDeletion) {
      dutyService.updatePilotDutyOnActivityDelete(savedPilotActivity, reason);
    }
    pilotPoolCacheService.update(savedPilotActivity.getPilotId());
    if (savedPilotActivity.getVehicleNumber() != null) {
      vehiclePoolCacheService.update(savedPilotActivity.getVehicleNumber());
    }
    if (savedPilotActivity.getActivityStatus() == ActivityStatus.COMPLETED) {
      pilotTripService
          .updatePilotTripOnActivityDeleteOrUpdate(savedPilotActivity.getId(), savedPilotActivity,
              false);
      activityExtendedService.updateExtendedActivityOnActivityDeleteOrUpdate(
              savedPilotActivity.getId(), savedPilotActivity, false);
    }
    if (!CollectionUtils.isEmpty(plans)) {
      log.info("ACTIVITY LOG:: logging activity deletion.... id {}", savedPilotActivity.getId());
      reason = reason == null ? "" : reason;
      // The logged reason is the text, a pipe, and the miss reason's toString. For example,
      // "Vehicle hold at PS" with VEHICLE_HOLD_AT_PS gives "Vehicle hold at
      // PS|VEHICLE_HOLD_AT_PS". A null reason becomes empty, and a null miss reason adds nothing.
      pilotAllocationChangeLogService.logAllocationChangeActivity(savedPilotActivity, plans,
          ActivityAction.DELETION,
          reason.concat(missReason == null ? "" : "|" + missReason.toString()),
          transactionId);
    } else {
      log.error("ACTIVITY LOG:: unable to delete, plan getting null {}");
    }
  }

  /**
   * Automatic-deletion gate. The activity must have no assets (checked as the system user without
   * plans), must be system-created and not start at a client warehouse, and, when requested, must
   * not be starting recently.
   */
  private boolean isActivityValidForDelete(PilotActivity pilotActivity,
      Boolean checkFreezeWindow) {
    return vehicleAssetHandoverService.hasAssets(pilotActivity, null, Constants.SYSTEM_USER)
        .equals(ActivityAssetStatus.NO_ASSETS) && canActivityBeDeleted(pilotActivity, false)
        && (!checkFreezeWindow || !activityService.isActivityStartingRecently(pilotActivity));
  }

  /**
   * Reacts to a vehicle hold. The event is dropped if the vehicle is not cached, the tracking
   * entry is gone, no pilot is assigned, or the tracking node is not in the HUBS_FOR_V2 list.
   * Otherwise every eligible activity with a plan at stop 0 of that tracking id is deleted as the
   * system user.
   */
  @Override
  public void handleEvent(VehicleHoldEvent event) {
    VehicleCacheObject vehicleCacheObject = vehiclePoolCacheService
        .get(event.getVehicleNumber(), true);
    if (vehicleCacheObject == null) {
      return;
    }
    ExtendedTrackingDtoV2 trackingDto = vehicleCacheObject.getTrackingDto(event.getVntId());
    if (trackingDto == null || !trackingDto.pilotAssigned() || !((List) AllocationEnums.HUBS_FOR_V2.value())
        .contains(
            trackingDto.getNodeDto())) {
      log.info("Pilot Vehicle hold event expired {}", event.getVntId());
      return;
    }
    List<PilotActivityPlan> plans = activityPlanService
        .getActivityPlansForTrackingIdAndStopSeq0(event.getVntId());
    List<PilotActivity> pilotActivities = activityService.getByIdList(
        plans.stream().map(PilotActivityPlan::getPilotActivityId).collect(Collectors.toList()));
    if (CollectionUtils.isEmpty(pilotActivities)) {
      return;
    }
    // The id-based overload reloads each activity, so one already deactivated by an earlier
    // iteration returns unchanged. Expected PrimeException refusals are logged at info, anything
    // else at error, and the loop continues either way.
    pilotActivities.forEach(pilotActivity -> {
      try {
        if (isActivityValidForDelete(pilotActivity, false)) {
          // The freeze-window check is skipped here. An empty replacement list and the system user
          // mean the plan-copying branch in updateCopilotActivities never runs.
          deleteActivityAndRemoveFutureActivities(pilotActivity.getId(),
              ActivityMissReason.VEHICLE_HOLD_AT_PS, null, "Vehicle hold at PS",
              Constants.SYSTEM_USER, new ArrayList<>());
        }
      } catch (PrimeException pe) {
        log.info("Activity cannot be deleted {}", pilotActivity.getId(), pe);
      } catch (Exception e) {
        log.error("Activity cannot be deleted {}", pilotActivity.getId(), e);
      }
    });
  }

  /**
   * Acts only on DRY_RUN activities that have a cash amount recorded. The amount is approved
   * first, and the pilot is told about the cancelled trip advance only when approval returns true.
   * Otherwise the failure is only logged.
   */
  @Override
  public void sendDeleteNotification(PilotActivity activity) {
    log.info("sending delete notification for activityId {}", activity.getId());
    if (ActivityType.DRY_RUN.equals(activity.getActivityType())) {
      Optional<Double> optionalAmount = cashTrackingService.getDryRunActivityAmount(activity.getId());
      log.info("optionAmount received {}", optionalAmount.orElse(null));
      optionalAmount.ifPresent(amount -> {
        Optional<Boolean> approved = cashTrackingService.approveDryRunActivityAmount(activity.getId());
        if (approved.isPresent() && approved.get()) {
          log.info("approved amount true");
          pilotAppNotificationService.sendCustomNotifications(activity.getPilotId(),
              new PilotNotificationWrapper(PilotAppNotificationType.PILOT_TRIP_ADVANCE_ACTIVITY_CANCEL, amount));
        } else {
          log.info("approved amount {}", approved.orElse(false));
          log.error("Amount {} failed to be approved for activityId {}", amount, activity.getId());
        }
      });
    }
  }

  /**
   * Gated by ENABLE_MANUAL_ALLOCATION_LOGIC_V2, which defaults to false. When the deleted activity
   * belongs to the driving pilot, the primary pilot activity returned for this id is made the
   * driver and saved. BooleanUtils.isFalse treats null as not false, so a null property or null
   * driving flag does not stop the method.
   */
  @Override
  public void updateCoPilotActivitiesOnActivityDeletion(@NotNull Long activityId){
    Boolean isManualAllocationLogicV2Applicable = this.primePropertyService
            .getBoolean(PrimePropertyName.ENABLE_MANUAL_ALLOCATION_LOGIC_V2, false);
    if (BooleanUtils.isFalse(isManualAllocationLogicV2Applicable)) {
      log.info("{} : {}", PrimePropertyName.ENABLE_MANUAL_ALLOCATION_LOGIC_V2, isManualAllocationLogicV2Applicable);
      return;
    }
    // The activity is read straight from the repository. The caller has already saved it inactive,
    // so the lookup does not depend on the activity still being active.
    Optional<PilotActivity> pilotActivity = this.pilotActivityRepository.findById(activityId);
    if (BooleanUtils.isFalse(pilotActivity.isPresent()) || BooleanUtils.isFalse(pilotActivity.get().getDrivingPilot())) {
      log.info("pilotId : {} is not of driving pilot ", activityId);
      return;
    }
    PilotActivity pilotActivityToUpdate = this.activityService.getPrimaryPilotActivity(activityId);
    pilotActivityToUpdate.setDrivingPilot(Boolean.TRUE);
    this.activityService.saveOptimistic(pilotActivityToUpdate);
    log.info("pilotActivityToUpdate : {}", pilotActivityToUpdate);
  }
}
