package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.eda.service.CommandExecutor;
import com.dortavik.prime.tracking.pilot.common.dto.ActivityPlanDto;
import com.dortavik.prime.tracking.pilot.common.dto.PilotActivityCashbookDto;
import com.dortavik.prime.tracking.pilot.common.dto.PilotActivityDto;
import com.dortavik.prime.tracking.pilot.common.enums.HistoryTriggerSource;
import com.dortavik.prime.tracking.pilot.common.enums.PilotAppNotificationType;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.bonus.BonusMaster;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.activity.PilotActivityRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.custom.PilotActivityCustomRepository;
import com.dortavik.prime.tracking.pilot.common.service.ActivityActionValidation;
import com.dortavik.prime.tracking.pilot.common.service.ActivityCreationService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityDeletionService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityWiseDrivingBehaviourService;
import com.dortavik.prime.tracking.pilot.common.service.AsyncLazyService;
import com.dortavik.prime.tracking.pilot.common.service.AutoActivityCreationOnPilotActivityEndService;
import com.dortavik.prime.tracking.pilot.common.service.CashTrackingService;
import com.dortavik.prime.tracking.pilot.common.service.ChronosService;
import com.dortavik.prime.tracking.pilot.common.service.ClientWarehouseService;
import com.dortavik.prime.tracking.pilot.common.service.DistanceCoveredApiService;
import com.dortavik.prime.tracking.pilot.common.service.DutyActionService;
import com.dortavik.prime.tracking.pilot.common.service.DutyActionValidation;
import com.dortavik.prime.tracking.pilot.common.service.DutyAutoActionService;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.HopPolylineService;
import com.dortavik.prime.tracking.pilot.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.service.IvrService;
import com.dortavik.prime.tracking.pilot.common.service.PilotActivityDoubleDriverService;
import com.dortavik.prime.tracking.pilot.common.service.PilotAllocationChangeLogService;
import com.dortavik.prime.tracking.pilot.common.service.PilotPenaltyService;
import com.dortavik.prime.tracking.pilot.common.service.PilotRestService;
import com.dortavik.prime.tracking.pilot.common.service.PilotTrackingLeaveService;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripHistoryService;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripService;
import com.dortavik.prime.tracking.pilot.common.service.PrimeNodeService;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.UnallocatedTrackingLogService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleInternalService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTrackingTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppActivityService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotChatBotService;
import com.dortavik.prime.tracking.pilot.common.service.cashless.ExpenseManagementService;
import com.dortavik.prime.tracking.pilot.common.service.events.EventSendingService;
import com.dortavik.prime.tracking.pilot.common.service.handover.VehicleAssetHandoverService;
import com.dortavik.prime.tracking.pilot.common.service.payout.bonus.BonusMasterService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.MatchingService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.PilotPoolCacheService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.VehiclePoolCacheService;
import com.dortavik.prime.tracking.pilot.common.util.Constants;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class ActivityServiceImpl implements ActivityService {

  private static final Logger log = LoggerFactory.getLogger(ActivityServiceImpl.class);

  private static Logger optimisticLockExceptionLogger = LoggerFactory.getLogger("optimisticLockExceptions");

  @Value("${vehicle.internalurl}")
  public String VEHICLE_BASE_URL;

  @Autowired public PilotActivityRepository pilotActivityRepository;

  @Autowired public ActivityPlanService activityPlanService;

  @Autowired
  ActivityDeletionService activityDeletionService;

  @Autowired
  HopPolylineService hopPolylineService;

  @Autowired
  PrimePropertyService primePropertyService;

  @Autowired
  UnallocatedTrackingLogService unallocatedTrackingLogService;

  @Autowired
  IvrService ivrService;

  @Autowired
  ClientWarehouseService clientWarehouseService;

  @Autowired
  DutyAutoActionService dutyAutoActionService;

  @Autowired
  PilotPenaltyService pilotPenaltyService;

  @Autowired
  BonusMasterService bonusMasterService;

  @Autowired private DutyService dutyService;

  @Autowired private UserService userService;

  @Autowired private VehicleTrackingTriggerService vehicleTrackingTriggerService;

  @Autowired private EventSendingService pilotEventSendingService;

  /**
   * The bean is injected as a lazy proxy and resolved on its first call.
   */
  @Lazy
  @Autowired
  private AsyncLazyService asyncLazyService;

  @Autowired private PilotAllocationChangeLogService pilotAllocationChangeLogService;

  @Autowired private PilotAppActivityService pilotAppActivityService;

  @Autowired private PilotActivityDoubleDriverService doubleDriverService;

  @Autowired private HubService hubService;

  @Autowired private AutoActivityCreationOnPilotActivityEndService autoActivityCreationOnPilotActivityEndService;

  @Autowired private PilotActivityCustomRepository pilotActivityCustomRepository;

  @Autowired private PilotRestService pilotRestService;

  @Autowired private PilotPoolCacheService pilotPoolCacheService;

  @Autowired private MatchingService matchingService;

  @Autowired private ActivityCreationService activityCreationService;

  @Autowired private VehiclePoolCacheService vehiclePoolCacheService;

  @Autowired private CommandExecutor commandExecutor;

  @Autowired private ActivityActionValidation activityActionValidation;

  @Autowired private PrimeNodeService primeNodeService;

  @Autowired private ApplicationContext applicationContext;

  @Autowired
  private VehicleAssetHandoverService vehicleAssetHandoverService;

  @Autowired private ActivityWiseDrivingBehaviourService activityWiseDrivingBehaviourService;

  @Autowired
  private VehicleInternalService vehicleInternalService;

  @Autowired private CashTrackingService cashTrackingService;

  @Autowired private DutyActionValidation dutyActionValidation;

  @Autowired private PilotTrackingLeaveService pilotTrackingLeaveService;

  @Autowired private ExpenseManagementService expenseManagementService;

  @Autowired private PilotChatBotService pilotChatBotService;

  @Autowired private DistanceCoveredApiService distanceCoveredApiService;

  @Autowired private PilotTripHistoryService pilotTripHistoryService;

  @Autowired private PilotTripService pilotTripService;

  @Autowired private ChronosService chronosService;

  /**
   * The bean is injected as a lazy proxy and resolved on its first call.
   */
  @Autowired
  @Lazy
  private DutyActionService dutyActionService;

  // Proxied bean of this service, so that calls on it go through Spring's interceptors.
  private ActivityService getSpringProxy() {
    return (ActivityService) applicationContext.getBean(getClass());
  }

  @Override
  public Boolean sentBonusNotification(PilotDuty p){
    Boolean sentFlag =  Boolean.FALSE;
    // Only duties reported at a PITSTOP can trigger a bonus notification, and the reporting node
    // type must be non-null. The bonus is looked up for the hub code at the current time.
    if(p.getReportingNodeType().equals(NodeType.PITSTOP)){
      Hub actionHub = hubService.findByHubId(p.getReportingNodeId());
      if(actionHub != null) {
        BonusMaster bonusMaster = bonusMasterService.getBonusMasterDataForHubForTimestamp(actionHub.getCode(), DateTime.now().getMillis());
        if(bonusMaster != null) {
          // The notification goes through the lazy async service. TRUE means it was handed off,
          // not that it was delivered.
          asyncLazyService.notify(p, null, PilotAppNotificationType.NEW_DUTY_WITH_BONUS, null, HistoryTriggerSource.PSE);
          sentFlag = Boolean.TRUE;
        }
      }
    }
    return sentFlag;
  }

  /**
   * Returns 1 only when the pilot's latest duty is not COMPLETED and already holds an open
   * activity from the same start node. Returns -1 when there is no duty or the duty is completed.
   */
  private int checkMultipleActivitiesFromHubForAPilot(PilotActivityDto pilotActivityDto) {
    Long pilotId = pilotActivityDto.getPilotId();
    PilotDuty latestDuty = dutyService.getLatestDutyByUserId(pilotId);
    if (null != latestDuty && latestDuty.getDutyState() != PilotDutyState.COMPLETED) {
      return checkMultipleActivitiesFromHubForAPilot(latestDuty.getId(),
        new NodeDto(pilotActivityDto.getStartNodeId(), pilotActivityDto.getStartNodeType()), pilotId);
    }
    return -1;
  }

  private static final List<PilotDutyActionType> MANUAL_ACTION_TYPES = Arrays.asList(PilotDutyActionType.ACTIVITY_START,
                                                                                     PilotDutyActionType.ACTIVITY_END);
  private int checkMultipleActivitiesFromHubForAPilot(Long latestDutyId, NodeDto startNode, Long pilotId) {
    // Only PLANNED and IN_PROGRESS activities block; the loop stops at the first one from the same
    // start node.
    List<PilotActivity> pilotActivities = getPilotActivitiesByDutyAndStatusIn(latestDutyId,
      Arrays.asList(ActivityStatus.PLANNED, ActivityStatus.IN_PROGRESS));
    if (CollectionUtils.isEmpty(pilotActivities))
      return -1;
    for (PilotActivity activity : pilotActivities) {
      // Both node id and node type must match, since the same id can appear under different node
      // types.
      if (activity.getStartNodeId().equals(startNode.getNodeId()) && activity.getStartNodeType().equals(startNode.getNodeType())) {
        log.warn("Activity creation from same node {} initiated for pilot {}. Old activity : {} with status {}"
          , startNode.toString(), pilotId, activity.getId(), activity.getActivityStatus());
        return 1;
      }
    }
    return -1;
  }


  // Activity creation validation.
  @Override
  public int validateActivity(PilotActivityDto pilotActivityDto, PilotDuty latestDuty) {

    if (CollectionUtils.isEmpty(pilotActivityDto.getPilotActivityPlanList())
        || pilotActivityDto.getPilotActivityPlanList().size() < 2) {
      return 0;
    }

    if (checkMultipleActivitiesFromHubForAPilot(pilotActivityDto) != -1) {
      return 1;
    }

    // Code 3 applies only when the system user creates an activity within 10 hours of the latest
    // duty's completion. For example, a duty completed at 08:00 blocks system-created activities
    // until 18:00, and creation at 18:30 passes. A COMPLETED duty must carry an actual completion
    // timestamp for this check.
    if(latestDuty!=null && pilotActivityDto.getAssociatedUserId() != null && pilotActivityDto.getAssociatedUserId().equals(Constants.SYSTEM_USER) && latestDuty.getDutyState()==PilotDutyState.COMPLETED && latestDuty.getActualCompletionTimestamp().plusHours(10).isAfterNow()){
      return 3;
    }
    if (checkMultipleActivitiesForSameVntAndPilot(pilotActivityDto)) {
      return 4;
    }
    return -1;
  }

  private boolean checkMultipleActivitiesForSameVntAndPilot(PilotActivityDto pilotActivityDto) {

    if (CollectionUtils.isEmpty(pilotActivityDto.getPilotActivityPlanList())) {
      return false;
    }
    // Only the first plan entry's tracking id is checked, so the plan list must be non-empty here.
    Long vntId = ((ActivityPlanDto) pilotActivityDto.getPilotActivityPlanList().get(0)).getVehicleNodeTrackingId();
    Long pilotId = pilotActivityDto.getPilotId();

    // These are plans on this tracking id that are not at the last node of their activity, as
    // selected by the plan service. An empty result means no clash.
    List<PilotActivityPlan> plansNotEndingAtVnt =
        activityPlanService.getActivityPlansForTrackingIdAndNodeSequenceNotMaxSequence(vntId);
    if (CollectionUtils.isEmpty(plansNotEndingAtVnt)) {
      return false;
    }
    List<Long> activityIds =
        plansNotEndingAtVnt.stream().map(PilotActivityPlan::getPilotActivityId).collect(Collectors.toList());

    // The lookup by id also returns inactive activities, so the filter below must keep the
    // isActive check.
    List<PilotActivity> pilotActivities = getByIdList(activityIds);


    PilotActivity sameVntPilotId =
        pilotActivities.stream()
            .filter(x -> (x.getIsActive() && x.getPilotId().equals(pilotId))).findAny()
            .orElse(null);

    return sameVntPilotId != null;

  }

  @Override
  public List<PilotActivity> getPilotActivities(List<Long> pilotTripIds) {
    return pilotActivityRepository.findByPilotTripIdInAndIsActiveTrueOrderById(pilotTripIds);
  }

  @Override
  public List<PilotActivity> getPilotActivitiesByDutyIdInIgnoreIsActive(List<Long> dutyIds) {
    // This includes inactive activities.
    return pilotActivityRepository.findByPilotDutyIdIn(dutyIds);
  }

  @Override
  public List<PilotActivity> getPilotActivitiesByStatusAndDutyIdIn(
      List<ActivityStatus> status, List<Long> dutyIds) {

    // Statuses are passed to the repository as enum names. The status list must be non-null
    // because it is mapped before the empty check.
    List<String> allStatus = status.stream().map(Enum::name).collect(Collectors.toList());

    // An empty status list or duty list returns an empty list without running a query.
    if (CollectionUtils.isEmpty(allStatus) || CollectionUtils.isEmpty(dutyIds)) {
      return new ArrayList<>();
    }
    return pilotActivityRepository.findByActivityStatusInAndDutyIdIn(allStatus, dutyIds);
  }

  @Override
  public List<PilotActivity> getPilotActivitiesByPilotIdAndStatus(
      Long pilotId, List<ActivityStatus> status) {

    // An empty status list returns an empty list without querying.
    if (CollectionUtils.isEmpty(status)) {
      return new ArrayList<>();
    }
    return pilotActivityRepository.findByPilotIdAndActivityStatusInAndIsActiveIsTrue(
        pilotId, status);
  }

  private List<PilotActivity> getPilotActivitiesByPilotIdAndStatusAndActivityTypeWithoutVehicle(
      Long pilotId, List<ActivityStatus> status, ActivityType activityType) {

    if (CollectionUtils.isEmpty(status)) {
      return new ArrayList<>();
    }

    // This matches only active DRY_RUN activities that have no vehicle number.
    return pilotActivityRepository.findByPilotIdAndActivityStatusInAndVehicleNumberIsNullAndActivityTypeAndIsActiveIsTrue(
        pilotId, status, ActivityType.DRY_RUN);
  }

  @Override
  public List<PilotActivityCashbookDto> getPilotActivitiesCashbookDtoByPilotIdAndStatus(Long pilotId) {
    // Completed dry runs count only if they finished strictly between 7 days ago and now. For
    // example, at day 10 12:00 the window starts at day 3 12:00. Planned and in-progress dry runs
    // have no time bound.
    Long cutOffStartDateForPilotDryRunHardCheck = DateTime.now().minusDays(7).getMillis();

    List<PilotActivityCashbookDto> inProgressAndPlannedDryRunActivities = getPilotActivitiesByPilotIdAndStatusAndActivityTypeWithoutVehicle(
        pilotId, Arrays.asList(ActivityStatus.IN_PROGRESS, ActivityStatus.PLANNED), ActivityType.DRY_RUN)
        .stream()
        .map(PilotActivityCashbookDto::new)
        .collect(Collectors.toList());

    log.info("IN_PROGRESS, PLANNED activities for pilot id {} size {}", pilotId, inProgressAndPlannedDryRunActivities.size());
    List<PilotActivityCashbookDto> completedActivities =
        pilotActivityRepository.findByPilotIdAndActivityStatusInAndActivityTypeAndIsActiveIsTrueAndVehicleNumberIsNullAndActualCompletionTimeGreaterThanAndActualCompletionTimeLessThan(
                pilotId, Collections.singletonList(ActivityStatus.COMPLETED), ActivityType.DRY_RUN,
                new DateTime(cutOffStartDateForPilotDryRunHardCheck), DateTime.now())
            .stream()
            .map(PilotActivityCashbookDto::new)
            .collect(Collectors.toList());

    log.info("Completed activities for pilot id {} size {}", pilotId, completedActivities.size());
    // Open activities come first, followed by completed ones.
    List<PilotActivityCashbookDto> result = new ArrayList<>();
    result.addAll(inProgressAndPlannedDryRunActivities);
    result.addAll(completedActivities);
    // Display names are set on the DTOs in place, after both lists are merged, so one lookup
    // covers all of them.
    setDisplayTypeForStartAndEndNode(result);
    return result;
  }

  private void setDisplayTypeForStartAndEndNode(
      List<PilotActivityCashbookDto> pilotActivityCashbookDtos) {
    // Nodes with a null id or type are skipped here and again when names are set, so both passes
    // must use the same null checks. Duplicate nodes are passed through as they are.
    List<Pair<Long, NodeType>> pairList = new ArrayList<>();

    pilotActivityCashbookDtos.forEach(
        a -> {
          if (null != a.getStartNodeId() && null != a.getStartNodeType()) {
            pairList.add(Pair.of(a.getStartNodeId(), a.getStartNodeType()));
          }
          if (null != a.getEndNodeId() && null != a.getEndNodeType()) {
            pairList.add(Pair.of(a.getEndNodeId(), a.getEndNodeType()));
          }
        });

    Map<String, String> displayStringMap =
        primeNodeService.getDisplayStringMapFromTypeAndId(pairList);
    pilotActivityCashbookDtos.forEach(
        a -> {
          if (null != a.getStartNodeId() && null != a.getStartNodeType()) {
            // The display map is keyed by the commons-lang3 Pair string form, for example
            // "(12,PITSTOP)". Lookups must build the same Pair type and order, or the display name
            // is left null.
            a.setStartNodeDisplayName(displayStringMap.get(Pair.of(a.getStartNodeId(), a.getStartNodeType()).toString()));
          }
          if (null != a.getEndNodeId() && null != a.getEndNodeType()) {
            a.setEndNodeDisplayName(displayStringMap.get(Pair.of(a.getEndNodeId(), a.getEndNodeType()).toString()));
          }
        });
  }

  @Override
  public List<PilotActivity> getPilotActivitiesByDutyAndStatusIn(
      Long dutyId, List<ActivityStatus> statuses) {
    // Results are ordered newest expected start first, and only active activities are included.
    return pilotActivityRepository.findByPilotDutyIdAndActivityStatusInAndIsActiveOrderByExpectedStartTimestampDesc(
        dutyId, statuses, Boolean.TRUE);
  }

  @Override
  public List<PilotActivity> getPilotActivitiesByDuty(Long dutyId) {
    List<PilotActivity> pilotActivityList = new ArrayList<>();
    // A null duty id yields an empty list without querying.
    if (null != dutyId) {
      pilotActivityList = pilotActivityRepository.findByPilotDutyIdAndIsActiveTrueOrderByExpectedStartTimestamp(dutyId);
    }
    return pilotActivityList;
  }

  @Override
  public List<PilotActivity> getPilotActivitiesByDutyOrderByActualStartTime(Long dutyId) {
    List<PilotActivity> pilotActivityList = new ArrayList<>();
    if (null != dutyId) {
      pilotActivityList = pilotActivityRepository.findByPilotDutyIdAndIsActiveTrueOrderByActualStartTimestamp(dutyId);
    }
    return pilotActivityList;
  }

  @Override
  public List<PilotActivity> getAllPilotActivitiesByDuty(Long dutyId) {

    List<PilotActivity> pilotActivityList = new ArrayList<>();
    if (dutyId != null) {
      // This includes inactive activities, unlike getPilotActivitiesByDuty.
      pilotActivityList = pilotActivityRepository.findByPilotDutyIdOrderByExpectedStartTimestamp(dutyId);
    }
    return pilotActivityList;
  }

  @Override
  public List<PilotActivity> getAllAllocatedPilotsByStartHubId(Long hubId) {
    // The node type and status are passed as names, and only PLANNED activities starting at a
    // PITSTOP match.
    return pilotActivityRepository.findAllocatedActivitiesByStartNodeIdAndStartNodeTypeAndStatus(hubId, NodeType.PITSTOP.name(),
        ActivityStatus.PLANNED.name());
  }

  @Override
  public Integer countActivitiesOfPilotInDates(Long pilotId, Long startTime, Long endTime) {
    return pilotActivityRepository.countActivitiesForPilotInDates(pilotId,
        startTime, endTime);
  }

  @Override
  public List<PilotActivity> getInProgressPilotActivitiesByEndHubIdAndEndHubType(Long endHubId, NodeType endHubType) {
    return pilotActivityRepository
        .findByActivityStatusAndEndNodeIdAndEndNodeTypeAndIsActiveIsTrue(ActivityStatus.IN_PROGRESS, endHubId, endHubType);
  }

  @Override
  public List<PilotActivity> getByStartHubIdInAndStatusInAndActualStartTimeBetween(
      List<Long> startHubIds,
      List<ActivityStatus> statuses, DateTime startTime,
      DateTime endTime) {
    return pilotActivityRepository
        .findByStartNodeIdInAndStartNodeTypeAndActivityStatusInAndActualStartTimestampBetweenAndIsActiveIsTrue(startHubIds,
            NodeType.PITSTOP, statuses, startTime,
            endTime);
  }

  @Override
  public List<PilotActivity> getByIdList(List<Long> activityIdList) {
    // Ids with no row are left out of the result, and inactive activities are included.
    return pilotActivityRepository.findAllById(activityIdList);
  }

  @Override
  public List<PilotActivity> findCompletedActivitiesByIdIn(List<Long> activityIdList) {
    // Only active, COMPLETED activities are returned, so the result can be shorter than the id
    // list.
    return pilotActivityRepository.findByIdInAndIsActiveIsTrueAndActivityStatus(activityIdList,
        ActivityStatus.COMPLETED);
  }

}
