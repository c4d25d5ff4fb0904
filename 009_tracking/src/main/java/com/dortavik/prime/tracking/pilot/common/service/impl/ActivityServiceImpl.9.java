package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.eda.service.CommandExecutor;
import com.dortavik.prime.tracking.pilot.common.dto.ActivityInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.DistanceCoveredDto;
import com.dortavik.prime.tracking.pilot.common.dto.events.cashless.ActivityStartCashlessEvent;
import com.dortavik.prime.tracking.pilot.common.dto.sectionWisePreference.SectionDto;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.activity.PilotActivityRepository;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.DistanceCoveredApiService;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripHistoryService;
import com.dortavik.prime.tracking.pilot.common.service.PrimeNodeService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppActivityService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotChatBotService;
import com.dortavik.prime.tracking.pilot.common.service.cashless.ExpenseManagementService;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.AllocationChangeEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.quartz.SchedulerException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
@Slf4j
public class ActivityServiceImpl implements ActivityService {

  @Autowired public PilotActivityRepository pilotActivityRepository;
  @Autowired public ActivityPlanService activityPlanService;
  @Autowired private DutyService dutyService;
  @Autowired private PilotAppActivityService pilotAppActivityService;
  @Autowired private CommandExecutor commandExecutor;
  @Autowired private PrimeNodeService primeNodeService;
  @Autowired private ExpenseManagementService expenseManagementService;
  @Autowired private PilotChatBotService pilotChatBotService;
  @Autowired private DistanceCoveredApiService distanceCoveredApiService;
  @Autowired private PilotTripHistoryService pilotTripHistoryService;

  @Override
  public PilotActivity getLatestActivity(
      @NonNull ActivityType activityType,
      @NonNull Long pilotId,
      @NonNull NodeDto startNode,
      @NonNull NodeType endNodeType) {
    // Matches the end node type only, not the end node id. Among matches, the most recently
    // updated active activity wins.
    return pilotActivityRepository
        .findTopByPilotIdAndActivityTypeAndStartNodeIdAndStartNodeTypeAndEndNodeTypeAndIsActiveIsTrueOrderByLastUpdatedTimestampDesc(
            pilotId, activityType, startNode.getNodeId(), startNode.getNodeType(), endNodeType);
  }

  @Override
  public PilotActivity getPreviousActivity(
      Long pilotDutyId, Long id, ActivityStatus activityStatus) {
    // "Previous" means a lower id in the same duty with the given status. Among those, the one
    // that started latest is returned.
    return pilotActivityRepository
        .findTopByPilotDutyIdAndIsActiveTrueAndIdLessThanAndActivityStatusOrderByActualStartTimestampDesc(
            pilotDutyId, id, activityStatus);
  }

  @Override
  public Map<Long, List<Pair<NodeDto, NodeDto>>> getTripIdToSectionListMap(
      List<PilotActivity> activities) {
    // groupingBy rejects a null classifier key, so every activity needs a pilot trip id. Pairs
    // keep the input order within each trip.
    return activities
        .stream()
        .collect(
            Collectors.groupingBy(
                PilotActivity::getPilotTripId,
                Collectors.mapping(
                    pa -> Pair.of(pa.getStartNode(), pa.getEndNode()), Collectors.toList())));
  }

  @Override
  public boolean checkForScrapTyreDialog(PilotDuty duty) {
    if (Objects.nonNull(duty)) {
      log.info("checking for scrap tyre dialog for duty {}", duty.getId());
      /** Completed Duty draws tyre dialog if last activity is completed **/
      if (duty.getDutyState() == PilotDutyState.COMPLETED
          /**
           * In Progress Duty draws tyre dialog if last activity is completed
           * and no other in-progress activity exists
           **/
          || (duty.getDutyState() == PilotDutyState.IN_PROGRESS
              && !InProgressActivityExists(duty))) {
        PilotActivity lastActivity = getLastCompletedActivity(duty);
        if (Objects.nonNull(lastActivity)) {
          log.info(
              "last completed activity {} for duty {}", lastActivity.getId(), duty.getId());
          return pilotChatBotService.checkForScrapTyreEventForActivity(lastActivity.getId());
        } else {
          log.info("last completed activity not found for duty {}", duty.getId());
        }
      }
    } else {
      log.debug("duty null while checking for displaying scrap tyre dialog");
    }
    return false;
  }

  @Override
  public PilotActivity getLastCompletedActivity(PilotDuty duty) {
    if (Objects.nonNull(duty)) {
      List<PilotActivity> pilotActivities =
          getPilotActivitiesByDutyAndStatusIn(
              duty.getId(), Collections.singletonList(ActivityStatus.COMPLETED));
      // The list is sorted in place by completion time ascending, so the last element is the
      // latest completion. Comparator.comparing does not accept null keys, so every completed
      // activity must carry a completion time.
      pilotActivities.sort(Comparator.comparing(PilotActivity::getActualCompletionTime));
      if (!CollectionUtils.isEmpty(pilotActivities)) {
        return pilotActivities.get(pilotActivities.size() - 1);
      }
    }
    return null;
  }

  /**
   * Any in-progress activity in the duty counts, whatever its node or vehicle.
   */
  private boolean InProgressActivityExists(PilotDuty duty) {
    List<PilotActivity> pilotActivities =
        getPilotActivitiesByDutyAndStatusIn(
            duty.getId(), Collections.singletonList(ActivityStatus.IN_PROGRESS));
    return !CollectionUtils.isEmpty(pilotActivities);
  }

  @Override
  public void publishEventToCashBook(PilotActivity activity, Long startVntId) {
    ActivityStartCashlessEvent event =
        ActivityStartCashlessEvent.builder()
            .dutyId(activity.getPilotDutyId())
            .pilotId(activity.getPilotId())
            .vehicleNumber(activity.getVehicleNumber())
            .activityId(activity.getId())
            .startVntId(startVntId)
            .startNode(activity.getStartNode())
            .endNode(activity.getEndNode())
            .build();
    log.info(
        " Activity Start: on activity start, publishing event to the cashbook[] : activityId {} , ActivityStartCashlessEvent {}",
        activity.getId(),
        event);
    expenseManagementService.publishEvent(event);
  }

  @Override
  public List<ActivityInfoDto> getRecentActivities(
      Integer days, DateTime referenceTimestamp, SectionDto sectionDto) {

    List<ActivityInfoDto> retVal = new ArrayList<>();
    NodeDto startNode = sectionDto.getSourceNode();
    NodeDto destinationNode = sectionDto.getDestinationNode();
    if (days != null) {
      // Despite its name, this is the start of the window: the reference time minus the given
      // days. For example, days=7 covers the seven days up to the reference time. A null days
      // returns an empty list.
      DateTime endTimestamp = referenceTimestamp.minusDays(days);
      List<PilotActivity> activities =
          pilotActivityRepository
              .findByActualCompletionTimeBetweenAndStartNodeIdAndStartNodeTypeAndEndNodeIdAndEndNodeTypeAndIsActiveIsTrue(
                  endTimestamp,
                  referenceTimestamp,
                  startNode.getNodeId(),
                  startNode.getNodeType(),
                  destinationNode.getNodeId(),
                  destinationNode.getNodeType());
      activities.forEach(
          x ->
              retVal.add(
                  ActivityInfoDto.builder()
                      .activityId(x.getId())
                      .pilotId(x.getPilotId())
                      .startTimestamp(x.getActualStartTimestamp())
                      .endTimestamp(x.getActualCompletionTime())
                      .tripId(x.getPilotTripId())
                      .startNode(x.getStartNode())
                      .endNode(x.getEndNode())
                      .build()));
      return retVal;
    }
    return retVal;
  }

  @Override
  public void createAllocationChangeEvent(Long vntId) {
    AllocationChangeEvent event = AllocationChangeEvent.builder().vntId(vntId).build();
    // The delay is cast to int, so it must stay below Integer.MAX_VALUE milliseconds (about 24.8
    // days).
    event.setScheduledTimestamp(
        DateTime.now()
            .plusMillis(AllocationChangeEvent.getExecutionDelayInMillis().intValue()));
    try {
      commandExecutor.command(event, true);
    } catch (SchedulerException e) {
      log.error("failed to command event :  {}, error :  {}", event, e.getMessage());
    }
  }

  @Override
  public Map<Long, PilotActivity> getPlanIdToActivityMap(List<PilotActivityPlan> plans) {
    if (CollectionUtils.isEmpty(plans)) {
      return new HashMap<>();
    }
    // Collectors.toMap throws on a duplicate plan id and on a null pilotActivityId, so every plan
    // must reference an activity. Several plans may share one activity.
    Map<Long, Long> planIdToActivityIdMap =
        plans
            .stream()
            .collect(
                Collectors.toMap(PilotActivityPlan::getId, PilotActivityPlan::getPilotActivityId));
    Map<Long, PilotActivity> activityIdToActivityMap =
        getByIdList(new ArrayList<>(planIdToActivityIdMap.values()))
            .stream()
            .collect(Collectors.toMap(PilotActivity::getId, Function.identity()));
    Map<Long, PilotActivity> retVal = new HashMap<>();
    planIdToActivityIdMap.forEach(
        (planId, activityId) -> {
          // A plan whose activity is not returned by getByIdList is still put in the map, with a
          // null value.
          PilotActivity activity = retVal.put(planId, activityIdToActivityMap.get(activityId));
        });

    return retVal;
  }

  @Override
  public List<PilotActivity> getInactiveActivitiesForDutyId(Long pilotDutyId) {
    return pilotActivityRepository.findByPilotDutyIdAndIsActiveIsFalse(pilotDutyId);
  }

  @Override
  public PilotActivity getFirstPlannedActivity(Long pilotId) {
    // Earliest planned activity by id, not by time.
    return pilotActivityRepository.findTopByPilotIdAndActivityStatusAndIsActiveTrueOrderByIdAsc(
        pilotId, ActivityStatus.PLANNED);
  }

  @Override
  public DistanceCoveredDto getDistanceCoveredOnActivity(PilotActivity activity) {
    // Both actual timestamps are needed to bound the distance query. Otherwise null is returned.
    if (null != activity
        && null != activity.getActualStartTimestamp()
        && null != activity.getActualCompletionTime()) {
      return distanceCoveredApiService.getDistanceCoveredData(
          activity.getVehicleNumber(),
          activity.getStartNodeType(),
          activity.getStartNodeId(),
          activity.getEndNodeType(),
          activity.getEndNodeId(),
          activity.getPilotId(),
          activity.getActualStartTimestamp(),
          activity.getActualCompletionTime());
    }
    log.info("invalid params {}", activity);
    return null;
  }

  @Override
  public Map<Long, Double> getDistanceCoveredOnActivity(List<PilotActivity> activities) {
    Map<Long, Double> activityIdToDistanceMap = new HashMap<>();
    if (!CollectionUtils.isEmpty(activities)) {
      Map<Long, List<PilotActivityPlan>> planMap =
          activityPlanService.getActivityIdToPlanMapByActivities(activities);
      List<Long> activityId =
          activities.stream().map(PilotActivity::getId).collect(Collectors.toList());
      Map<Long, Double> activityIdToDistanceMapTripHistory =
          pilotTripHistoryService.getActivityIdToDistanceMap(activityId);
      activities.forEach(
          x -> {
            if (planMap.containsKey(x.getId())
                && activityIdToDistanceMapTripHistory.containsKey(x.getId())) {
              // If an activity's plans carry different roles, findAny may return any one of them,
              // so the multiplier is not fixed in that case.
              Optional<PilotRole> role =
                  planMap
                      .get(x.getId())
                      .stream()
                      .filter(activityPlan -> activityPlan.getPilotRole() != null)
                      .map(PilotActivityPlan::getPilotRole)
                      .findAny();
              if (role.isPresent()) {
                double roleMultiplier =
                    getRoleMultiplier(role.get(), !StringUtils.isEmpty(x.getVehicleNumber()));
                activityIdToDistanceMap.put(
                    x.getId(),
                    activityIdToDistanceMapTripHistory.get(x.getId()) * roleMultiplier);
              }
            }
          });
    }

    return activityIdToDistanceMap;
  }

  /**
   * Multiplier applied to trip-history distance. With a vehicle allotted, DOUBLE_DRIVER counts
   * half, PRIMARY counts in full and DRY_RUN counts 0.7. Any other role logs an error and counts
   * zero. Without a vehicle only DRY_RUN counts. For example, 200 km as DOUBLE_DRIVER gives 100.0,
   * and as DRY_RUN gives 140.0 either way.
   */
  static double getRoleMultiplier(PilotRole role, boolean isVehicleAlloted) {

    if (isVehicleAlloted) {
      switch (role) {
        case DOUBLE_DRIVER:
          return 0.5;
        case PRIMARY:
          return 1.0;
        case DRY_RUN:
          return 0.7;
        default:
          log.error("Incentive subtype not defined for role:{}", role);
          return 0.0;
      }
    } else {
      switch (role) {
        case DRY_RUN:
          return 0.7;
        default:
          return 0.0;
      }
    }
  }

  @Override
  public Long getStartVntOfActivity(Long activityId) {
    log.info("Checking for start vnt for activity:{}", activityId);
    if (null == activityId) {
      return null;
    }
    PilotActivityPlan startNodeActivityPlan =
        activityPlanService.findAllActivePlanByPilotActivityId(activityId).get(0);
    if (null == startNodeActivityPlan) {
      log.info("failed to fetch activity plan for activity id :{}", activityId);
      return null;
    }
    return startNodeActivityPlan.getVehicleNodeTrackingId();
  }

  @Override
  public String getActivitySequenceFromPilotActivity(PilotActivity activity) {

    String startNode =
        primeNodeService.getDisplayStringFromTypeAndId(
            activity.getStartNodeType(), activity.getStartNodeId());
    String endNode =
        primeNodeService.getDisplayStringFromTypeAndId(
            activity.getEndNodeType(), activity.getEndNodeId());

    // Underscores become spaces for every node type except PITSTOP, whose display string is kept
    // as is. For example, "A_B" becomes "A B".
    if (!activity.getStartNodeType().equals(NodeType.PITSTOP)) {
      startNode = startNode.replaceAll("_", " ");
    }
    if (!activity.getEndNodeType().equals(NodeType.PITSTOP)) {
      endNode = endNode.replaceAll("_", " ");
    }

    return startNode + " -> " + endNode;
  }

  @Override
  public String getNodeNameFromNodeTypeAndNodeId(NodeType nodeType, Long nodeId) {
    String node = primeNodeService.getDisplayStringFromTypeAndId(nodeType, nodeId);
    // Unlike the sequence string above, underscores are removed here, not replaced, and for every
    // node type. For example, "A_B" becomes "AB".
    node = node.replaceAll("_", "");
    return node;
  }

  @Override
  public Boolean isPilotOnVehicleAtTime(
      Long pilotId, String vehicleNumber, DateTime checkTimeStamp) {
    if (null == pilotId || StringUtils.isEmpty(vehicleNumber)) {
      log.info("pilotId or vehicleNumber  can not be empty {}, {}", pilotId, vehicleNumber);
      return false;
    }

    // A missing check time means "now".
    if (null == checkTimeStamp) {
      checkTimeStamp = DateTime.now();
    }
    final DateTime finalCheckTimeStamp = checkTimeStamp;
    log.info("final timeStamp {}", finalCheckTimeStamp.getMillis());
    /*
     * If a completed or in-progress pilot activity on this vehicle spans the check time,
     * return true.
     */
    PilotActivity pilotActivity =
        pilotActivityRepository
            .getPilotActivitiesByPilotIdAndVehicleNumberAndActivityStatusCompletedOrActivityStatusInProgress(
                pilotId, vehicleNumber, finalCheckTimeStamp.getMillis());
    if (null != pilotActivity) {
      log.info(
          "There is a pilot activity of pilot:{} on vehicle:{} at time:{}.",
          pilotId,
          vehicleNumber,
          finalCheckTimeStamp);
      return true;
    }
    log.info(
        "There is no pilot activity of pilot:{} on vehicle:{} at time:{}.",
        pilotId,
        vehicleNumber,
        finalCheckTimeStamp);
    /*
     * Get the pilot's last activity completed before the check time.
     */
    PilotActivity previousPilotActivity =
        pilotActivityRepository
            .findTopByPilotIdAndActualCompletionTimeBeforeAndIsActiveTrueOrderByActualCompletionTimeDesc(
                pilotId, finalCheckTimeStamp);
    log.info("previous pilot activity : {}", previousPilotActivity);
    if (null == previousPilotActivity) {
      log.info("unable to get pilot previous activity.");
      return false;
    }
    if (!vehicleNumber.equals(previousPilotActivity.getVehicleNumber())) {
      log.info(
          "Previous activity's vehicle number is different. {}-{}-{}",
          previousPilotActivity.getId(),
          previousPilotActivity.getVehicleNumber(),
          vehicleNumber);
      return false;
    }
    if (NodeType.PITSTOP.equals(previousPilotActivity.getEndNodeType())) {
      log.info("Previous activity's node type is PITSTOP");
      return false;
    }
    /*
     * Get next pilot activity.
     */
    PilotActivity nextPilotActivity =
        pilotActivityRepository
            .findTopByPilotIdAndActualStartTimestampAfterAndIsActiveTrueOrderByActualStartTimestampAsc(
                pilotId, finalCheckTimeStamp);
    log.info("next pilot activity : {}", nextPilotActivity);
    if (null != nextPilotActivity
        && (!vehicleNumber.equals(nextPilotActivity.getVehicleNumber()))) {
      log.info(
          "Previous activity's vehicle number is different. {}-{}",
          nextPilotActivity,
          vehicleNumber);
      return false;
    }
    /*
     * If previous trip endNode is CLIENT WAREHOUSE
     * and till checkTimeStamp pilot Duty is at IN PROGRESS state then pilot is on same vehicle
     * and on same trip return true.
     */
    if (NodeType.CLIENT_WAREHOUSE.equals(previousPilotActivity.getEndNodeType())) {
      Long pilotPreviousDutyId = previousPilotActivity.getPilotDutyId();
      PilotDuty pilotPreviousDuty = dutyService.getActiveDuty(pilotPreviousDutyId);
      if (null != pilotPreviousDuty) {
        switch (pilotPreviousDuty.getDutyState()) {
          case IN_PROGRESS:
            log.info("Previous Activity Duty is in progress. {}", pilotPreviousDuty.getId());
            return true;
          case COMPLETED:
            if (null != nextPilotActivity
                && nextPilotActivity
                    .getPilotTripId()
                    .equals(previousPilotActivity.getPilotTripId())) {
              return true;
            }
            log.info("Previous Activity Duty is completed, {}", pilotPreviousDuty.getId());
            return false;
          default:
            break;
        }
      }
    }
    // With a next trip id, the pilot is on the vehicle only if both activities share the trip.
    if (null != nextPilotActivity && null != nextPilotActivity.getPilotTripId()) {
      return previousPilotActivity.getPilotTripId().equals(nextPilotActivity.getPilotTripId());
    }
    // No next activity, or a next one without a trip id, leaves the pilot on the vehicle of the
    // previous activity.
    return true;
  }

  @Override
  public PilotActivity findByPilotDutyIdAndPilotIdAndActivityStatusIn(
      Long pilotDutyId, Long pilotId, List<ActivityStatus> activityStatusList) {
    return pilotActivityRepository
        .findTopByPilotDutyIdAndPilotIdAndActivityStatusInAndIsActiveTrueOrderByIdDesc(
            pilotDutyId, pilotId, activityStatusList);
  }

  /**
   * This function returns primary pilot activity among pilot activies related to the given activity
   * @param activityId
   * @return primary pilot activity
   */
  @Override
  public PilotActivity getPrimaryPilotActivity(Long activityId) {
    List<PilotActivity> pilotActivities =
        pilotAppActivityService.getCoPilotActivities(activityId);

    // The given activity itself is excluded, so only co-pilot activities can be returned. An empty
    // result means there is no co-pilot.
    List<Long> pilotActivityIds =
        pilotActivities
            .stream()
            .filter(pa -> !activityId.equals(pa.getId()))
            .map(PilotActivity::getId)
            .collect(Collectors.toList());

    if (CollectionUtils.isEmpty(pilotActivityIds)) {
      log.info("coPilotActivities are {}", pilotActivityIds);
      return null;
    }

    List<PilotActivityPlan> pilotActivityPlans =
        activityPlanService.findAllActivePlanByPilotActivityIdIn(pilotActivityIds);
    // The primary activity is the one whose plan has node sequence 0 and role PRIMARY. If several
    // match, the first in the returned order is taken.
    List<Long> pilotActivityIdList =
        pilotActivityPlans
            .stream()
            .filter(
                pap ->
                    Objects.nonNull(pap.getNodeSequence())
                        && pap.getNodeSequence().equals(0)
                        && PilotRole.PRIMARY.equals(pap.getPilotRole()))
            .map(PilotActivityPlan::getPilotActivityId)
            .collect(Collectors.toList());
    if (CollectionUtils.isEmpty(pilotActivityIdList)) {
      log.info("No primary pilot activity plan present for updation");
      return null;
    }
    Long pilotActivityId = pilotActivityIdList.get(0);
    // Returns null if that activity is no longer active.
    return pilotActivityRepository.findByIdAndIsActiveIsTrue(pilotActivityId);
  }
}
