/*
 * Reacts to line-haul trip and vehicle node events by reshaping pilots' planned activities and
 * sending pilot app notifications. processTripEvent switches on the event type and hands the event
 * to one handler. Trip create chains pilots onto the vehicle's next trip. Route change rebuilds
 * each affected activity's node plans. Vehicle change updates vehicle numbers and continues into
 * route change when the node list also differs, and trip delete removes activities. Node in and
 * out events matter only at client warehouses, where they trigger charge or wait notifications;
 * route change edits pilot pool cache entries alongside the stored plans, and processLhtHoldEvent
 * is a separate entry point for hold notices.
 */
package com.dortavik.prime.tracking.pilot.common.service.events;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.dto.events.LoadingUnloadingEvent;
import com.dortavik.prime.tracking.common.dto.events.OnTripEvent;
import com.dortavik.prime.tracking.common.dto.events.PrimeBaseEvent;
import com.dortavik.prime.tracking.common.dto.events.TripBaseEvent;
import com.dortavik.prime.tracking.common.dto.notification.LoadingUnloadingNotificationDto;
import com.dortavik.prime.tracking.common.dto.pilot.TrackingDto;
import com.dortavik.prime.tracking.common.enums.PilotState;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.context.UserContext;
import com.dortavik.prime.tracking.pilot.common.dto.ActivityCreationDto;
import com.dortavik.prime.tracking.pilot.common.dto.notification.NotificationValueDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.LinehaulTripDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.LineHaulHoldEvent;
import com.dortavik.prime.tracking.pilot.common.enums.HistoryTriggerSource;
import com.dortavik.prime.tracking.pilot.common.enums.PilotAppNotificationType;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityMissReason;
import com.dortavik.prime.tracking.pilot.common.enums.node.NodeStatus;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;
import com.dortavik.prime.tracking.pilot.common.enums.translation.SupportedLanguage;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ClientWarehouseType;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.pilot.common.interfaces.IPrimeNode;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotAppNotificationTemplate;
import com.dortavik.prime.tracking.pilot.common.service.ActivityCreationService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityDeletionService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityUpdateTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.AsyncLazyService;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.LoggingHelperService;
import com.dortavik.prime.tracking.pilot.common.service.PilotAppNotificationTemplateService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTrackingTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppNotificationService;
import com.dortavik.prime.tracking.pilot.common.service.cashless.ExpenseManagementService;
import com.dortavik.prime.tracking.pilot.common.service.notification.NotificationService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.PilotPoolCacheService;
import com.dortavik.prime.tracking.pilot.common.util.Constants;
import com.dortavik.prime.tracking.pilot.common.util.StringUtilsPrime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Holds no mutable fields of its own besides injected collaborators, so each call works only on
 * the event passed in plus the shared services and pilot cache.
 */
@Service
public class EventProcessingService {

  private static final Logger log = LoggerFactory.getLogger(EventProcessingService.class);

  /**
   * Two fields hold an ActivityPlanService (this one and activityPlanService) and two hold an
   * ActivityService (pilotActivityService and activityService); the handlers use them
   * interchangeably.
   */
  @Autowired
  private ActivityPlanService pilotActivityPlanService;
  @Autowired
  private ActivityService pilotActivityService;
  @Autowired
  private LoggingHelperService loggingHelperService;
  @Autowired
  private DutyService pilotDutyService;
  @Lazy
  @Autowired
  private AsyncLazyService asyncLazyService;
  @Autowired
  private ActivityDeletionService activityDeletionService;
  @Autowired
  private NotificationService notificationService;
  @Autowired
  private PilotAppNotificationTemplateService pilotAppNotificationTemplateService;
  @Autowired
  private ActivityUpdateTriggerService activityUpdateTriggerService;
  @Autowired
  private PilotPoolCacheService pilotPoolCacheService;
  @Autowired
  private ActivityCreationService activityCreationService;
  @Autowired
  private ActivityService activityService;
  @Autowired
  private ActivityPlanService activityPlanService;
  @Autowired
  private PilotAppNotificationService pilotAppNotificationService;
  @Autowired
  private ExpenseManagementService expenseManagementService;
  @Autowired
  private VehicleTrackingTriggerService vehicleTrackingService;
  @Autowired
  private UserService userService;

  /**
   * Logs the event as JSON, falling back to toString if serialisation throws, then dispatches on
   * the event type. Each case casts to the subclass that type is expected to carry, so an event
   * whose class does not match its type fails with ClassCastException. Unknown types are only
   * logged.
   */
  public void processTripEvent(PrimeBaseEvent event) {
    try {
      log.info("Processing event : {}", loggingHelperService.getJson(event));
    } catch (Exception ex) {
      log.info("Processing event : {}", event);
    }

    // Set before dispatch so every handler below runs under the system user context.
    UserContext.setSystemUser();
    switch (event.getEventType()) {

      case TRIP_EVENT_TRIP_DELETE: {
        onTripDelete((TripBaseEvent) event);
        break;
      }
      case TRIP_EVENT_TRIP_CREATE: {
        onTripCreate((TripBaseEvent) event);
        break;
      }
      case TRIP_EVENT_VEHICLE_CHANGE: {
        onVehicleChange((TripBaseEvent) event);
        break;
      }
      case TRIP_EVENT_ROUTE_CHANGE: {
        onRouteChange((TripBaseEvent) event);
        break;
      }
      case VEHICLE_EVENT_NODE_OUT: {
        onNodeOut((OnTripEvent) event);
        break;
      }
      case VEHICLE_EVENT_NODE_IN: {
        onNodeIn((LoadingUnloadingEvent) event);
        break;
      }
      default:
        log.info("Invalid event: {}", event);
        break;
    }
  }

  /**
   * Chains pilots who finished the vehicle's previous trip onto its new trip. Candidates come from
   * COMPLETED activities whose plans the plan service finds on the previous trip's last tracking.
   * Each pilot must still be at that node and have no activity already planned on the new trip's
   * first tracking. For such a pilot, later activities in the same duty are deleted, and new
   * activities over the new trip's trackings are created if the duty is IN_PROGRESS.
   */
  private void onTripCreate(TripBaseEvent event) {
    LinehaulTripDto prevTrip = event.getSameVehiclePrevTrip();
    LinehaulTripDto newTrip = event.getNewTrip();

    // After this check prevTrip is non-null, both node lists are non-empty, and the two trips meet
    // at the same non-pitstop node, so the index lookups below stay in range.
    if (!isTripCreateEventValid(event, prevTrip, newTrip)) {
      log.info("Trip create event is invalid!");
      return;
    }

    VehicleNodeTrackingDto prevTripLastNode = prevTrip.getNodeList()
        .get(prevTrip.getNodeList().size() - 1);

    VehicleNodeTrackingDto newTripFirstNode = newTrip.getNodeList().get(0);

    List<PilotActivityPlan> incomingActivityPlans =
        pilotActivityPlanService.getActivityPlansForTrackingIdAndSeqIsMaxSeq(
            Collections.singletonList(prevTripLastNode.getId()));
    List<PilotActivity> incomingActivities =
        pilotActivityService.getActivitiesForPlans(incomingActivityPlans);
    // Only COMPLETED activities qualify; a pilot whose last-leg activity is still running or was
    // missed is not chained.
    incomingActivities = incomingActivities.stream()
        .filter(x -> x.getActivityStatus().equals(ActivityStatus.COMPLETED))
        .collect(Collectors.toList());
    // Keyed by activity id so each incoming activity can find its plan's pilot role later;
    // Collectors.toMap throws IllegalStateException if two plans share an activity id.
    Map<Long, PilotActivityPlan> incomingActivityIdToPlanMap = incomingActivityPlans
        .stream().collect(Collectors.toMap(PilotActivityPlan::getPilotActivityId, x -> x));

    if (CollectionUtils.isEmpty(incomingActivityPlans)) {
      log.info("No pilot found on last leg");
      return;
    }
    log.info("Activity Ids found: {}", incomingActivityIdToPlanMap.keySet().toString());

    // Activities already planned on the new trip's first tracking; their pilots are skipped in the
    // loop so the same pilot is not given the new trip twice.
    List<PilotActivityPlan> outgoingActivityPlans =
        pilotActivityPlanService.getActivityPlansForTrackingIdAndStopSeq0(newTripFirstNode.getId());
    List<PilotActivity> outgoingActivities =
        pilotActivityService.getActivitiesForPlans(outgoingActivityPlans);

    // pilots that already have an activity starting at the new trip's first node
    Set<Long> pilotsWithOutgoingActivities =
        outgoingActivities.stream().map(PilotActivity::getPilotId).collect(Collectors.toSet());

    Set<Long> pilotDutyIds =
        incomingActivities.stream().map(PilotActivity::getPilotDutyId).collect(Collectors.toSet());

    // Duties are fetched once for all candidate pilots, then indexed by pilot id for the
    // IN_PROGRESS check inside the loop.
    List<PilotDuty> pilotDuties = pilotDutyService.getPilotDutiesById(new ArrayList<>(pilotDutyIds));

    Map<Long, PilotDuty> pilotToDutyMap =
        pilotDuties.stream().collect(Collectors.toMap(PilotDuty::getPilotId, x -> x));

    String reason =
        "Trip create trigger; journey id: " + newTrip.getJourneyId() + ", type: " + newTrip
            .getJourneyType();
    for (PilotActivity pilotActivity : incomingActivities) {
      PilotActivityPlan pap = incomingActivityIdToPlanMap.get(pilotActivity.getId());
      PilotCacheObject pilotCacheObject =
          pilotPoolCacheService.get(pilotActivity.getPilotId(), true);

      // Example: pilot 7's cache says current node X while the new trip starts at Y, so nothing is
      // deleted or created for pilot 7. A missing cache entry or an existing outgoing activity
      // also skips the pilot.
      if (pilotCacheObject == null || !pilotCacheObject.getCurrentNodeDto()
          .equals(newTripFirstNode.getNode()) || pilotsWithOutgoingActivities
          .contains(pilotActivity.getPilotId())) {
        log.info("Cannot create activity!! Pilot's state is inconsistent: {}",
            pilotActivity.getId());
        continue;
      }

      // Activities in the same duty with a higher id than the completed one are deleted before the
      // replacement is built. This happens regardless of the duty-state check further down.
      List<PilotActivity> futureActivities =
          activityService.getPilotActivitiesByDuty(pilotActivity.getPilotDutyId()).stream()
              .filter(x -> x.getId() > pilotActivity.getId())
              .collect(Collectors.toList());

      activityDeletionService.deleteActivities(futureActivities, reason, Constants.SYSTEM_USER);

      // Every node of the new trip becomes a tracking for the new activities; the pilot role is
      // carried over from the completed activity's plan.
      List<TrackingDto> newTripTrackings =
          newTrip.getNodeList().stream().map(TrackingDto::new).collect(Collectors.toList());

      ActivityCreationDto creationDto = ActivityCreationDto.builder()
          .pilotId(pilotActivity.getPilotId())
          .pilotRole(pap.getPilotRole())
          .vehicleNumber(newTrip.getVehicleNumber())
          .vntId(newTripFirstNode.getId())
          .creationReason(reason)
          .trackings(newTripTrackings)
          .build();

      // Only creation is wrapped: a failure for one pilot is logged and the loop continues with
      // the next.
      try {
        PilotDuty duty = pilotToDutyMap.get(pilotActivity.getPilotId());
        if (duty != null && PilotDutyState.IN_PROGRESS.equals(duty.getDutyState())) {
          log.info("Creating next activity for: {}", pilotActivity.getId());
          activityCreationService.createActivitiesForPilotAndVehicle(creationDto);
        } else {
          log.info("Latest duty is not in-progress: {}", pilotActivity.getId());
        }
      } catch (Exception e) {
        log.warn("Exception occurred while processing trip create event", e);
      }
    }
  }

  /**
   * Rejects the event unless the previous trip exists and both trips have nodes. The previous
   * trip's last node must also equal the new trip's first node by IPrimeNode.equals, and the new
   * trip must not start at a PITSTOP. The first check reads the event rather than the prevTrip
   * argument, which the caller took from the same getter.
   */
  private boolean isTripCreateEventValid(TripBaseEvent event, LinehaulTripDto prevTrip, LinehaulTripDto newTrip) {

    if (event.getSameVehiclePrevTrip() == null) {
      log.info("Prev Trip for vehicle not found.");
      return FALSE;
    }

    if (CollectionUtils.isEmpty(prevTrip.getNodeList()) || CollectionUtils
        .isEmpty(newTrip.getNodeList())) {
      log.info("Node list is empty");
      return FALSE;
    }

    VehicleNodeTrackingDto prevTripLastNode = prevTrip.getNodeList()
        .get(prevTrip.getNodeList().size() - 1);

    VehicleNodeTrackingDto newTripFirstNode = newTrip.getNodeList().get(0);

    if (!IPrimeNode.equals(prevTripLastNode, newTripFirstNode)) {
      log.info("Prev Trip Last Node is not same as New Trip First Node , {}, {}", prevTripLastNode,
          newTripFirstNode);
      return FALSE;
    }

    if (newTripFirstNode.getNodeType() == NodeType.PITSTOP) {
      log.info("Trip starts at pitstop.");
      return FALSE;
    }

    return TRUE;
  }

  /**
   * Rebuilds the node plans of every active activity with a plan on the trip's trackings after its
   * stops changed. An activity whose plans all end up inactive, or that fails
   * isPilotEligibleForUpdatedActivity, is deleted with its future activities and its pilot gets a
   * cancel notice. The rest get a new end node, lose a next activity that no longer connects, and
   * have the pilot cache moved to where the rebuilt plans point. Finally the affected pilots'
   * activities are extended.
   */
  private void onRouteChange(TripBaseEvent tripEvent) {
    LinehaulTripDto newTrip = tripEvent.getNewTrip();
    log.info("Route Sequence changed for trip {}", newTrip.getId());

    if (newTrip.getNodeList() == null || newTrip.getNodeList().isEmpty()) {
      log.info("Route change event, vehicle trackings not found");
      return;
    }

    List<Long> vehicleNodeTrackingIds = tripEvent.getOldAndNewTrackingIds();

    log.info("Looking for plans against trackings = " + vehicleNodeTrackingIds);
    List<PilotActivityPlan> activityPlans =
        pilotActivityPlanService.getActivityPlansForTrackingIdIn(vehicleNodeTrackingIds);

    if (activityPlans == null || activityPlans.isEmpty()) {
      log.info("No plans found. Exiting.");
      return;
    }
    log.info("Found {} activity plans ", activityPlans.size());

    List<Long> activityIds = activityPlans.stream()
        .map(PilotActivityPlan::getPilotActivityId)
        .collect(Collectors.toList());

    List<PilotActivity> activities = pilotActivityService.getByIdList(activityIds);
    // Activities whose active flag is not TRUE are dropped, so already deleted activities are not
    // rebuilt.
    activities = activities.stream()
        .filter(x -> x.getIsActive() == TRUE)
        .collect(Collectors.toList());
    log.info("Found {} activities", activities.size());

    Map<Long, List<PilotActivityPlan>> activityPlanMap = pilotActivityPlanService.
        getActivityIdToPlanMapByActivities(activities);
    List<PilotActivityPlan> saveList = new ArrayList<>();
    List<PilotActivity> activitiesToDelete = new ArrayList<>();
    List<PilotActivity> activitiesToUpdate = new ArrayList<>();

    // Sorting here makes activities get processed, and later deleted, in expected start time
    // order.
    pilotActivityService.sortPilotActivityByExpectedStartTime(activities);

    Map<Long, List<PilotActivityPlan>> newPlanMap = new HashMap<>();
    List<TrackingDto> newTrackings = newTrip.getNodeList().stream().map(TrackingDto::new)
        .collect(Collectors.toList());

    Set<Long> pilotsAffected = new HashSet<>();

    for (PilotActivity pa : activities) {
      pilotsAffected.add(pa.getPilotId());
      log.info("Processing Pilot Activity Id = {}", pa.getId());
      List<PilotActivityPlan> paPlans = activityPlanMap.get(pa.getId());
      List<PilotActivityPlan> updatedPaPlans = updatePlans(paPlans, newTrackings, pa);
      log.info("Updated Plans: {}", updatedPaPlans.toString());

      // An empty list from updatePlans means nothing was added or dropped, so the activity is
      // neither updated nor deleted.
      if (!CollectionUtils.isEmpty(updatedPaPlans)) {
        // When the new route lacks the activity's start tracking, updatePlans deactivated every
        // plan, so this activity is deleted.
        boolean deleteActivity = updatedPaPlans.stream().noneMatch(AbstractEntity::getIsActive);

        if (deleteActivity) {
          log.info("Marked for delete {}", pa.toString());
          activitiesToDelete.add(pa);
        } else {
          log.info("Marked for update {}", pa.toString());
          saveList.addAll(updatedPaPlans);
          // The last active plan in the plans' natural order gives the new end node; at least one
          // exists because deleteActivity was false.
          List<PilotActivityPlan> activePlans = updatedPaPlans.stream()
              .filter(AbstractEntity::getIsActive).sorted().collect(Collectors.toList());
          PilotActivityPlan lastPlan = activePlans.get(activePlans.size() - 1);

          Boolean isPilotEligible = isPilotEligibleForUpdatedActivity(pa, lastPlan);

          if (isPilotEligible) {
            if (!pa.getEndNode().equals(new NodeDto(lastPlan.getNodeId(), lastPlan.getNodeType()))) {
              pa.setEndNode(lastPlan.getNodeType(), lastPlan.getNodeId());
            }
            activitiesToUpdate.add(pa);
            newPlanMap.put(pa.getId(), activePlans);
          } else {
            // An ineligible activity is deleted, and its rebuilt plans, already added to saveList,
            // are all switched to inactive.
            activitiesToDelete.add(pa);
            updatedPaPlans.forEach(x -> x.setIsActive(FALSE));
          }
        }
      }
    }


    // Each activity is reloaded by id so deletion starts from the stored activity. A failure for
    // one activity is logged and the rest continue, and only successful deletions are notified.
    if (!activitiesToDelete.isEmpty()) {
      List<PilotActivity> deletedActivities = new ArrayList<>();
      for (PilotActivity pa : activitiesToDelete) {
        try {
          PilotActivity updatedActivity = pilotActivityService.getById(pa.getId());
          activityDeletionService.deleteActivityAndRemoveFutureActivities(updatedActivity,
              ActivityMissReason.LINEHAUL_TRIP_ROUTE_CHANGE, null,
              "Auto Delete on Route Change Trigger From Vehicle", Constants.SYSTEM_USER, TRUE, false, null, Boolean.TRUE);
          deletedActivities.add(pa);
        } catch (Exception e) {
          log.error("Could not Delete Activity {}", loggingHelperService.getJson((pa)), e);
        }
      }
      // Cancel notifications go only to activities whose deletion above succeeded.
      deletedActivities
          .forEach(x -> asyncLazyService.notify(x, PilotAppNotificationType.PILOT_ACTIVITY_CANCEL,
              null, HistoryTriggerSource.PSE));
      log.info("Activity Deletion Complete. Starting with activities to update.");
    }

    if (!activitiesToUpdate.isEmpty()) {
      // All activities of the affected duties, sorted by expected start time, so the first one
      // with a larger id than an updated activity can be checked for continuity.
      List<PilotActivity> fetchedActivities = pilotActivityService
          .getPilotActivitiesByDutyIdIn(
              activitiesToUpdate.stream().map(PilotActivity::getPilotDutyId)
                  .collect(Collectors.toList()));

      pilotActivityService.sortPilotActivityByExpectedStartTime(fetchedActivities);
      Map<Long, List<PilotActivity>> dutyIdToActivityListMap = fetchedActivities.stream().
          collect(Collectors.groupingBy(PilotActivity::getPilotDutyId));
      // Cache entries for the updated pilots, fetched in one call; they are edited in place below
      // and then passed to postActivityUpdation.
      Map<Long, PilotCacheObject> pilotStatesMap = pilotPoolCacheService
          .get(activitiesToUpdate.stream().map(PilotActivity::getPilotId)
              .collect(Collectors.toList()), true);

      for (PilotActivity activityToUpdate : activitiesToUpdate) {
        List<PilotActivity> activitiesInThisDuty = dutyIdToActivityListMap
            .get(activityToUpdate.getPilotDutyId());

        PilotCacheObject pilotOnThisActivity = pilotStatesMap
            .get(activityToUpdate.getPilotId());

        if (!CollectionUtils.isEmpty(activitiesInThisDuty)) {
          List<PilotActivity> activityListAfterThisActivity = new ArrayList<>();
          for (PilotActivity pa : activitiesInThisDuty) {
            if (pa.getId() > activityToUpdate.getId()) {
              activityListAfterThisActivity.add(pa);
            }
          }
          if (!CollectionUtils.isEmpty(activityListAfterThisActivity)) {
            // Example: the updated activity now ends at pitstop P2 but the next activity in the
            // duty starts at P1, so that next activity and those after it are deleted. A matching
            // node id and type leaves it alone.
            PilotActivity nextActivity = activityListAfterThisActivity.get(0);
            log.info("future activity {}", nextActivity.toString());
            if (!activityToUpdate.getEndNodeId().equals(nextActivity.getStartNodeId())
                || !activityToUpdate.getEndNodeType().equals(nextActivity.getStartNodeType())) {
              log.info("future activity ready for deletion {}", nextActivity.getId());
              try {
                activityDeletionService.deleteActivityAndRemoveFutureActivities(nextActivity,
                    ActivityMissReason.LINEHAUL_TRIP_ROUTE_CHANGE,
                    null, "Route change for activity id: ".concat(activityToUpdate.getId().toString()),
                    Constants.SYSTEM_USER, TRUE, false, null, Boolean.TRUE);
              } catch (Exception e) {
                log.error(
                    "Exception occurred while deleting future activities of updated activity", e);
              }
            }
          }

          // Cache state is adjusted only while the duty is not COMPLETED and the pilot has a cache
          // entry.
          PilotDuty pilotDuty = pilotDutyService.findOne(activityToUpdate.getPilotDutyId());
          if (pilotOnThisActivity != null
              && !pilotDuty.getDutyState().equals(PilotDutyState.COMPLETED)) {
            log.info("activity id : {}, activity status {}", activityToUpdate.getId(),
                activityToUpdate.getActivityStatus());
            // Only IN_PROGRESS and COMPLETED activities move the pilot in the cache; PLANNED,
            // MISSED and other statuses leave it as is.
            switch (activityToUpdate.getActivityStatus()) {
              case IN_PROGRESS:

                // The pilot becomes available when the updated activity is expected to complete.
                pilotOnThisActivity
                    .setNextAvailableTimestamp(activityToUpdate.getExpectedCompletionTimestamp());

                List<PilotActivityPlan> newPlans = newPlanMap.get(activityToUpdate.getId());
                // Example: active plans seq 0 LEFT, seq 1 REACHED and seq 2 NOT_REACHED give seq
                // 1's node, with state WAITING_AT_NODE. Without a REACHED plan, the
                // lowest-sequence NOT_REACHED node is used and the pilot is RUNNING. LEFT plans
                // are never chosen, and if neither case applies the cache node and state stay
                // unchanged.
                NodeDto nextAvailableNode = newPlans
                    .stream()
                    .filter(x -> x.getNodeStatus().equals(NodeStatus.REACHED))
                    .max(Comparator.comparing(PilotActivityPlan::getNodeSequence))
                    .map(PilotActivityPlan::getNode)
                    .orElse(null);

                PilotState pilotState = PilotState.WAITING_AT_NODE;
                if (nextAvailableNode == null) {
                  nextAvailableNode = newPlans
                      .stream()
                      .filter(x -> x.getNodeStatus().equals(NodeStatus.NOT_REACHED))
                      .min(Comparator.comparing(PilotActivityPlan::getNodeSequence))
                      .map(PilotActivityPlan::getNode)
                      .orElse(null);

                  pilotState = PilotState.RUNNING;
                }

                if (nextAvailableNode != null) {
                  pilotOnThisActivity.setAllocationNodeDto(new NodeDto(nextAvailableNode.getNodeId(),
                      nextAvailableNode.getNodeType()));
                  pilotOnThisActivity.setPilotState(pilotState);
                }
                break;
              case COMPLETED:
                // A completed activity leaves the pilot at its end node, which may have been moved
                // earlier in this method.
                pilotOnThisActivity
                    .setAllocationNodeDto(new NodeDto(activityToUpdate.getEndNodeId(),
                        activityToUpdate.getEndNodeType()));
                break;
              default:
                break;
            }
          }
        }

      }
      // Runs once for all updated activities, with every rebuilt plan collected in saveList
      // (including now inactive plans of ineligible activities) and the edited cache entries.
      activityUpdateTriggerService
          .postActivityUpdation(activitiesToUpdate, saveList, pilotStatesMap);
    }

    // Runs even when nothing was updated or deleted, for every pilot whose active activity was
    // examined.
    activityService.extendPilotActivities(new ArrayList<>(pilotsAffected));
  }

  /**
   * Vetoes an update only for a PLANNED, system-created, pitstop-to-pitstop activity whose end
   * node the new route changes. Such an activity is vetoed when the pilot's home node id equals
   * its current end node id and it does not start at home. Example: a pilot heading from P3 to
   * home H whose route now ends at P4 loses the activity, and the caller deletes it. The home
   * check compares node ids only, while the start check compares whole nodes.
   */
  private Boolean isPilotEligibleForUpdatedActivity(PilotActivity pilotActivity,
      PilotActivityPlan updatedLastPlan) {
    if (pilotActivity.getActivityStatus().equals(ActivityStatus.PLANNED) && pilotActivity
        .getCreatedBy().equals(Constants.SYSTEM_USER) && pilotActivity.getStartNodeType()
        .equals(NodeType.PITSTOP) && pilotActivity.getEndNodeType().equals(NodeType.PITSTOP) && !pilotActivity
        .getEndNode().equals(updatedLastPlan.getNode())) {

      PilotCacheObject pilotStates = pilotPoolCacheService.get(pilotActivity.getPilotId(), true);

      if ((pilotStates.getHomeNode().getNodeId().equals(pilotActivity.getEndNodeId())) && (
          !pilotActivity.getStartNode().equals(pilotStates.getHomeNode()))) {
        return false;
      }
    }
    return true;
  }


  /**
   * Rebuilds an activity's plans against the new route's trackings. All old plans are first marked
   * inactive. Each relevant tracking then either reactivates the old plan with the same node type,
   * node id and tracking id, giving it the new sequence, or gets a new plan whose status follows
   * the activity's status. Both input lists are sorted in place.
   */
  private List<PilotActivityPlan> updatePlans(
      List<PilotActivityPlan> allActivityPlans,
      List<TrackingDto> newTrackings,
      PilotActivity pilotActivity) {
    Collections.sort(allActivityPlans);
    newTrackings.sort(Comparator.comparing(TrackingDto::getStopSequence));
    Set<Long> newTrackingIds =
        newTrackings.stream().map(TrackingDto::getId).collect(Collectors.toSet());

    // allActivityPlans must be non-empty here; get(0) throws IndexOutOfBoundsException otherwise.
    PilotActivityPlan firstPlan = allActivityPlans.get(0);
    //Getting the first plan vnt id, verifies the start point of the activity
    Long startVehicleTrackingId = firstPlan.getVehicleNodeTrackingId();

    // If the start tracking is missing from the new route, every old plan is returned deactivated
    // and otherwise untouched, which the caller treats as a delete.
    if (!newTrackingIds.contains(firstPlan.getVehicleNodeTrackingId())) {
      log.info("Tracking Id has changed. Old Tracking id {} of plan {}", firstPlan.getVehicleNodeTrackingId(), firstPlan.getId());
      log.info("Failed to find start point of Pilot Activity in Changed Trip route {} {}",
          allActivityPlans, newTrackings);
      log.warn("Deleting old activity plans: {}", loggingHelperService.getJson(allActivityPlans));
      allActivityPlans.forEach(x -> x.setIsActive(false));
      return allActivityPlans;
    }

    List<PilotActivityPlan> updatedPlanList = new ArrayList<>();
    // The trackings the activity service selects for an activity starting at
    // startVehicleTrackingId.
    List<TrackingDto> relevantTrackings = pilotActivityService
        .getTrackingsForActivityPlanV2(newTrackings, startVehicleTrackingId);

    // order the relevant trackings by stop sequence
    relevantTrackings.sort(Comparator.comparing(TrackingDto::getStopSequence));

    //mark all previous plans inactive
    for (PilotActivityPlan oldPlan : allActivityPlans) {
      // Every plan, old or new, gets maxSequence equal to the count minus one; e.g. four relevant
      // trackings give sequences 0 to 3 and maxSequence 3.
      oldPlan.setMaxSequence(relevantTrackings.size() - 1);
      // Old plans still on the route are reactivated by the matching loop, so any left inactive
      // mark a dropped node.
      oldPlan.setIsActive(false);
      updatedPlanList.add(oldPlan);
    }

    for (int seq = 0; seq < relevantTrackings.size(); seq++) {
      TrackingDto tracking = relevantTrackings.get(seq);
      boolean found = false;
      for (PilotActivityPlan oldPlan : allActivityPlans) {
        // Skipping already reactivated plans lets each old plan match at most one tracking.
        if (oldPlan.getIsActive() == TRUE) {
          continue;
        }
        // A match needs the same node type, node id and tracking id, so the same node reached
        // through a different tracking gets a new plan.
        if ((oldPlan.getNodeType() == tracking.getNodeType()) &&
            (tracking.getNodeId().equals(oldPlan.getNodeId())) && (tracking.getId()
            .equals(oldPlan.getVehicleNodeTrackingId()))) {
          found = true;
          // mark old plan active and update its node sequence
          oldPlan.setNodeSequence(seq);
          oldPlan.setIsActive(true);
          break;
        }
      }
      if (!found) {
        // create new plan if any new node is added
        PilotActivityPlan pap = new PilotActivityPlan();
        // New plans copy the activity id and pilot role from the first old plan.
        pap.setPilotActivityId(firstPlan.getPilotActivityId());
        pap.setNodeType(tracking.getNodeType());
        pap.setNodeId(tracking.getNodeId());
        pap.setNodeSequence(seq);
        pap.setMaxSequence(relevantTrackings.size() - 1);
        pap.setPilotRole(firstPlan.getPilotRole());
        pap.setVehicleNodeTrackingId(tracking.getId());
        pap.setIsActive(true);
        // PLANNED, IN_PROGRESS and MISSED activities get NOT_REACHED. For COMPLETED, the new node
        // copies the tracking's actual times and is LEFT, except the last sequence, which is
        // REACHED; three relevant trackings give LEFT, LEFT, REACHED. Any other status leaves
        // nodeStatus unset.
        if (Arrays
            .asList(ActivityStatus.PLANNED, ActivityStatus.IN_PROGRESS, ActivityStatus.MISSED)
            .contains(pilotActivity.getActivityStatus())) {
          pap.setNodeStatus(NodeStatus.NOT_REACHED);
        } else if (pilotActivity.getActivityStatus().equals(ActivityStatus.COMPLETED)) {
          pap.setNodeStatus((seq == (relevantTrackings.size() - 1)) ? NodeStatus.REACHED : NodeStatus.LEFT);
          pap.setActualInTimestamp(tracking.getActualInTimestamp());
          pap.setActualOutTimestamp(tracking.getActualOutTimestamp());

          // For manually completed activities the manual times mirror the tracking's actual times,
          // with no manual out time on the final node.
          if (pilotActivity.getManualCompletionTimestamp() != null) {
            pap.setManualInTimestamp(tracking.getActualInTimestamp());

            if (seq != (relevantTrackings.size() - 1)) {
              pap.setManualOutTimestamp(tracking.getActualOutTimestamp());
            }
          }
        }
        log.info("Adding plan : {}", loggingHelperService.getJson(pap));
        updatedPlanList.add(pap);
      }
    }
    // For an IN_PROGRESS activity, every active plan before the furthest REACHED or LEFT plan is
    // set to LEFT. Example: a node inserted at seq 1 before a REACHED plan at seq 2 becomes LEFT
    // and takes seq 2's in and out times. A plan already REACHED at seq 0 keeps its own in time
    // but takes seq 2's out times.
    if (pilotActivity.getActivityStatus().equals(ActivityStatus.IN_PROGRESS)) {
      PilotActivityPlan lastReachedPlan = updatedPlanList.stream()
          .filter(x -> x.getIsActive() && ((x.getNodeStatus().equals(NodeStatus.REACHED)) || (x
              .getNodeStatus().equals(NodeStatus.LEFT))))
          .max(Comparator.comparing(PilotActivityPlan::getNodeSequence)).orElse(null);
      if (lastReachedPlan != null) {
        updatedPlanList.forEach(plan ->
            {
              if (plan.getIsActive() && plan.getNodeSequence() < lastReachedPlan.getNodeSequence()) {
                if (!plan.getNodeStatus().equals(NodeStatus.LEFT)) {
                  //if the new plan... has a node reached ... then it should have the actual-in time from the old plan
                  if (!plan.getNodeStatus().equals(NodeStatus.REACHED)) {
                    plan.setActualInTimestamp(lastReachedPlan.getActualInTimestamp());
                    plan.setManualInTimestamp(lastReachedPlan.getManualInTimestamp());
                  }
                  plan.setNodeStatus(NodeStatus.LEFT);
                  plan.setManualOutTimestamp(lastReachedPlan.getManualOutTimestamp());
                  plan.setActualOutTimestamp(lastReachedPlan.getActualOutTimestamp());
                }
              }
            }
        );
      }
    }

    return returnPlansIfUpdated(updatedPlanList, allActivityPlans);
  }

  /**
   * Sorts both lists in place. A plan left inactive means a node was dropped; a longer list means
   * a node was added. In either case newPlans is returned, otherwise an empty list, which the
   * caller treats as no change.
   */
  private List<PilotActivityPlan> returnPlansIfUpdated(List<PilotActivityPlan> newPlans,
      List<PilotActivityPlan> oldPlans) {
    Collections.sort(newPlans);
    Collections.sort(oldPlans);
    if (newPlans.stream().anyMatch(x -> !x.getIsActive())) {
      return newPlans;
    }

    if (newPlans.size() != oldPlans.size()) {
      return newPlans;
    }
    return new ArrayList<>();
  }

  /**
   * Applies a vehicle swap to every activity with a plan on the trip's trackings. Activities
   * starting at a client warehouse are deleted with their future activities, and their pilots get
   * a cancel notice. The others take the new vehicle number if it differs, are saved through
   * saveOptimistic and are notified of a vehicle update. If the node list also changed, the same
   * event continues into onRouteChange.
   */
  private void onVehicleChange(TripBaseEvent tripEvent) {
    LinehaulTripDto newTrip = tripEvent.getNewTrip();
    LinehaulTripDto oldTrip = tripEvent.getOldTrip();

    if (oldTrip == null || newTrip == null) {
      log.info("Old trip or new trip is null");
      return;
    }

    log.info("Vehicle Changed for trip {}: {} -> {}", newTrip.getId(), oldTrip.getVehicleNumber(),
        newTrip.getVehicleNumber());
    if (CollectionUtils.isEmpty(oldTrip.getNodeList()) || CollectionUtils
        .isEmpty(newTrip.getNodeList())) {
      log.info("No Vehicle trackings found");
      return;
    }
    List<Long> vntIds = tripEvent.getOldAndNewTrackingIds();
    List<PilotActivityPlan> activityPlans =
        pilotActivityPlanService.getActivityPlansForTrackingIdIn(vntIds);
    if (activityPlans == null || activityPlans.isEmpty()) {
      log.info("No pilot activity Plan found!");
      return;
    }
    List<Long> activityIds =
        activityPlans.stream().map(PilotActivityPlan::getPilotActivityId)
            .collect(Collectors.toList());
    List<PilotActivity> activities = pilotActivityService.getByIdList(activityIds);
    List<PilotActivity> saveList = new ArrayList<>();
    List<PilotActivity> activitiesToDelete = new ArrayList<>();
    //update vehicleNumber
    for (PilotActivity activity : activities) {
      log.info("Processing Activity: " + activity.getId());
      if(activity.getStartNodeType() == NodeType.CLIENT_WAREHOUSE) {
        activitiesToDelete.add(activity);
      } else if (!StringUtilsPrime.equals(activity.getVehicleNumber(), newTrip.getVehicleNumber())) {
          log.info("PilotActivity {} update vehicle number from {} to {}", activity.getId(), activity.getVehicleNumber(), newTrip.getVehicleNumber());
          activity.setVehicleNumber(newTrip.getVehicleNumber());
          saveList.add(activity);
      }
    }

    if(!activitiesToDelete.isEmpty()) {
      for(PilotActivity pa : activitiesToDelete) {
        try {
          PilotActivity activity = pilotActivityService.getById(pa.getId());
          activityDeletionService.deleteActivityAndRemoveFutureActivities(activity,
                  ActivityMissReason.VEHICLE_NUMBER_CHANGED, null,
                  "Vehicle number changed for cwh entended activity", Constants.SYSTEM_USER, TRUE, false, null, true);
          // Sent inside the try right after deletion, so a failed deletion sends no cancel notice.
          asyncLazyService.notify(activity,
                  PilotAppNotificationType.PILOT_ACTIVITY_CANCEL, null, HistoryTriggerSource.PSE);
        } catch (Exception e) {
          log.error("Could not Delete Activity {}", pa.getId(), e);
        }
      }
      log.info("Activity Deletion Complete. Starting with activities to update.");
    }

    if (!saveList.isEmpty()) {
      pilotActivityService.saveOptimistic(saveList);
      saveList.forEach(x -> asyncLazyService.notify(x, PilotAppNotificationType.PILOT_ACTIVITY_UPDATE,
          PilotAppNotificationType.UpdateType.VEHICLE, HistoryTriggerSource.PSE));
    }

    // Route handling follows only when the node lists differ in length or at any position.
    if (!onlyVehicleChangeRequest(oldTrip, newTrip)) {
      log.info("Route changed of trip {}. Transferring control to onRouteChange", newTrip.getId());
      onRouteChange(tripEvent);
    }
  }

  /**
   * True only when both lists have the same length and each pair at the same index is equal by
   * IPrimeNode.equals; the same nodes in a new order count as a route change.
   */
  private boolean onlyVehicleChangeRequest(LinehaulTripDto oldTrip, LinehaulTripDto newTrip) {

    List<VehicleNodeTrackingDto> oldNodeList = oldTrip.getNodeList();
    List<VehicleNodeTrackingDto> newNodeList = newTrip.getNodeList();
    if (oldNodeList.size() != newNodeList.size()) {
      return false;
    }

    for (int i = 0; i < oldNodeList.size(); i++) {
      if (!IPrimeNode.equals(oldNodeList.get(i), newNodeList.get(i))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Deletes every activity with a plan on the trip's trackings, together with its future
   * activities, then extends the remaining activities of the affected pilots. The deleted trip
   * comes from getNewTrip and only its id is used, for logging.
   */
  private void onTripDelete(TripBaseEvent tripEvent) {
    LinehaulTripDto deletedTrip = tripEvent.getNewTrip();
    log.info("Delete activities for trip {}", deletedTrip.getId());
    List<Long> vehicleNodeTrackingIds = tripEvent.getOldAndNewTrackingIds();

    if (vehicleNodeTrackingIds == null || vehicleNodeTrackingIds.isEmpty()) {
      log.info("No Vehicle trackings found");
      return;
    }

    List<PilotActivityPlan> actvityPlans = activityPlanService.getActivityPlansForTrackingIdIn(vehicleNodeTrackingIds);
    if (actvityPlans == null || actvityPlans.isEmpty()) {
      return;
    }
    // Ids are collected per plan without de-duplication, so an activity with several plans on
    // these trackings goes through deletion once per plan.
    List<Long> activityIds = actvityPlans.stream().map(PilotActivityPlan::getPilotActivityId).collect(Collectors.toList());

    Set<Long> pilotsAffected = new HashSet<>();
    for(Long activityId : activityIds) {
      try {
        PilotActivity activity = activityService.getById(activityId);
        // The pilot is recorded before the deletion call, so they are still extended if deletion
        // throws; a failed lookup adds no pilot.
        pilotsAffected.add(activity.getPilotId());
        activityDeletionService.deleteActivityAndRemoveFutureActivities(activity,
            ActivityMissReason.LINEHAUL_TRIP_DELETED, null, "Auto Delete on Trip Delete", Constants.SYSTEM_USER, TRUE, false, null, Boolean.TRUE);
      } catch (Exception e) {
        log.error("Exception while deleting activity {} . ", activityId, e);
      }
    }

    activityService.extendPilotActivities(new ArrayList<>(pilotsAffected));
  }

  /**
   * Looks up the push template for a type and language and returns null when none exists; the
   * caller sends that null body unchanged.
   */
  private String getNotificationBody(PilotAppNotificationType notificationType, SupportedLanguage lang) {
    PilotAppNotificationTemplate template = pilotAppNotificationTemplateService
        .getNotificationTemplateByTypeAndLanguage(notificationType, lang);
    return ((null != template) ? template.getPushNotificationTemplate() : null);
  }

  /**
   * Notifies incoming pilots to wait when a vehicle leaves a DESTINATION client warehouse with no
   * next journey recorded. Pilots come from the plan service's incoming pilots for the event's
   * tracking. Each gets a persistent notification with a fixed title and the Hindi template body,
   * and a failure for one pilot is logged without stopping the rest.
   */
  private void onClientWarehouseOut(OnTripEvent event) {
    // Example: an ORIGIN warehouse, or a DESTINATION warehouse whose next journey id and type are
    // both set, returns here.
    if (!(ClientWarehouseType.DESTINATION.equals(event.getClientWarehouseType())
        && ((null == event.getNextJourneyType()) || (null == event.getNextJourneyId())))) {
      return;
    }

    List<Long> pilotIds = pilotActivityPlanService.getIncomingPilots(event.getVehicleNodeTrackingId());

    if (CollectionUtils.isEmpty(pilotIds)) {
      return;
    }

    String notificationBody = getNotificationBody(PilotAppNotificationType
            .PILOT_WAIT_AT_UNLOADING_CWH, SupportedLanguage.HINDI);

    for (Long pilotId : pilotIds) {
      try {
        notificationService.sendPersistentNotificationToUser(pilotId,
                "\u0930\u0941\u0915\u093f\u092f\u0947!!", //Rukiye!!
                notificationBody, "Wait at unloading client warehouse",
                null, null, null, null, null);
      } catch (Exception e) {
        log.error("unable to push wait at client warehouse notification for event {}",event, e);
      }
    }
  }

  /**
   * Sends a loading/unloading notification for the event's pilot, tracking and warehouse only when
   * the expense service reports a charge for this tracking, node and warehouse type.
   */
  private void onClientWarehouseIn(LoadingUnloadingEvent event) {
    if (expenseManagementService.checkForLoadingAndUnloadingCharge(event.getVehicleNodeTrackingId(),
            event.getNodeId(),
            event.getClientWarehouseType())) {
      LoadingUnloadingNotificationDto loadingUnloadingNotificationDto = LoadingUnloadingNotificationDto.builder().
              cwhName(event.getCwhName()).vehicleNumber(event.getVehicleNumber()).pilotId(event.getPilotId())
              .clientWarehouseType(event.getClientWarehouseType()).vehicleNodeTrackingId(event.getVehicleNodeTrackingId()).build();
      pilotAppNotificationService.sendLoadingUnloadingNotification(loadingUnloadingNotificationDto);
    }
  }

  /**
   * Logs before the null check, then handles only client warehouse exits; other node types are
   * ignored.
   */
  private void onNodeOut(OnTripEvent event) {
    log.info("OnTripEvent is {}", event);
    if (null == event) {
      return;
    }

    if (NodeType.CLIENT_WAREHOUSE.equals(event.getNodeType())) {
      onClientWarehouseOut(event);
    }
  }

  /**
   * Same shape as onNodeOut for arrivals: only client warehouse entries reach the charge check.
   */
  private void onNodeIn(LoadingUnloadingEvent event) {
    log.info("OnTripEvent is {}", event);
    if (null == event) {
      return;
    }

    if (NodeType.CLIENT_WAREHOUSE.equals(event.getNodeType())) {
      onClientWarehouseIn(event);
    }
  }

  /**
   * Sends hold notices for a line-haul trip. Candidate pilots come from activity plans at node
   * sequence 0 on the trip's pre-placement tracking, i.e. activities starting there, loaded
   * regardless of active flag. A pilot gets a LINEHAUL_HOLD notification with pilotName and
   * vehicleNumber only when the pool cache places them at that tracking's node, matched by node id
   * and type.
   */
  public void processLhtHoldEvent(LineHaulHoldEvent lineHaulHoldEvent) {
    log.info("Processing the hold event received for lhtId {}", lineHaulHoldEvent);
    VehicleNodeTrackingDto prePlacementVntForLht = vehicleTrackingService.getPrePlacementVntForLht(lineHaulHoldEvent.getLineHaulTripId());
    List<PilotActivityPlan> pilotActivityPlan =
        pilotActivityPlanService.getActivityPlanByTrackingIdAndNodeSequence(prePlacementVntForLht.getId(), 0);
    log.info("Pilot activities fetched for lhtId {} are {}", lineHaulHoldEvent.getLineHaulTripId(),
        pilotActivityPlan.stream().map(PilotActivityPlan::getPilotActivityId).collect(Collectors.toList()));

    if (!CollectionUtils.isEmpty(pilotActivityPlan)) {
      List<Long> pilotActivityIds = pilotActivityPlan.stream().map(PilotActivityPlan::getPilotActivityId)
          .collect(Collectors.toList());
      if (!CollectionUtils.isEmpty(pilotActivityIds)) {
        List<PilotActivity> pilotActivities = pilotActivityService.getByIdList(pilotActivityIds);
        List<Long> pilotIds = pilotActivities.stream().map(PilotActivity::getPilotId).collect(Collectors.toList());
        List<User> pilots = userService.findByIdInIgnoreActiveFlag(pilotIds);
        if (!CollectionUtils.isEmpty(pilots)) {
          for (User pilot : pilots) {
            PilotCacheObject pilotCacheObject = pilotPoolCacheService.getCachedObject(pilot.getId());
            if (null != pilotCacheObject && null != pilotCacheObject.getCurrentNodeDto()) {
              // A pilot cached at a different node gets no notification and no log; the else
              // branch below covers only a missing cache entry or current node.
              if (prePlacementVntForLht.getNodeId().equals(pilotCacheObject.getCurrentNodeDto().getNodeId()) &&
                  prePlacementVntForLht.getNodeType().equals(pilotCacheObject.getCurrentNodeDto().getNodeType())) {
                Map<String, NotificationValueDto> dataMap = new HashMap<>();
                dataMap.put("pilotName", new NotificationValueDto(pilot.getNameDetailsFromUser(), null));
                dataMap.put("vehicleNumber", new NotificationValueDto(prePlacementVntForLht.getVehicleNumber(), null));
                pilotAppNotificationService.sendCustomNotificationLite(pilot.getId(), dataMap, "LINEHAUL_HOLD");
              }
            } else {
              log.info("Not sernding notification to pilot {} for lht id {}. Not on the node.",
                  pilot.getId(), lineHaulHoldEvent.getLineHaulTripId());
            }
          }
        }
      }
    }
  }
}
