/*
 * Implements the pilot activity service on top of the activity repository, the activity plan
 * service and the pilot pool cache. Pilot actions enter through modifyPilotActivity or
 * otherPilotActions. These save the activity through saveOptimistic, stamp the matching plan point
 * in updateActivityPlanAndHistory and then refresh the pilot's cache entry, so later cache readers
 * see the new state. Timed work is scheduled on the command executor as start, end, delete,
 * dry-run and allocation-change events. The start, end, delete and dry-run events come back to the
 * matching handle methods here. Methods that carry a lock or transaction annotation are reached
 * through the Spring bean rather than a plain self-call, so those annotations take effect. The
 * remaining methods derive counts, driving metrics, detention types and pilot-on-vehicle answers
 * from activities, plans and vehicle tracking data.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.PilotManagementTripDto;
import com.dortavik.prime.tracking.eda.service.CommandExecutor;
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
import com.dortavik.prime.tracking.pilot.common.service.autoAllocation.UnallocatedTrackingLogService;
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
import com.dortavik.prime.tracking.common.dto.pilot.TrackingDto;
import com.dortavik.prime.tracking.common.enums.PilotState;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.algorithm.PilotTripMatching.PilotDetail;
import com.dortavik.prime.tracking.pilot.common.algorithm.PilotTripMatching.TrackingDetail;
import com.dortavik.prime.tracking.pilot.common.annotation.Lock;
import com.dortavik.prime.tracking.pilot.common.annotation.Locks;
import com.dortavik.prime.tracking.pilot.common.constants.ErrorConstants;
import com.dortavik.prime.tracking.pilot.common.constants.PilotAllocationConstant;
import com.dortavik.prime.tracking.pilot.common.context.UserContext;
import com.dortavik.prime.tracking.pilot.common.dto.ActivityCreationDto;
import com.dortavik.prime.tracking.pilot.common.dto.ActivityInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.DistanceCoveredDto;
import com.dortavik.prime.tracking.pilot.common.dto.DryRunWOVCreationDto;
import com.dortavik.prime.tracking.pilot.common.dto.HopPolylineDto;
import com.dortavik.prime.tracking.pilot.common.dto.InOutDrivingActivityDto;
import com.dortavik.prime.tracking.pilot.common.dto.PilotDryRunRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.PilotTripMetricsDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotActionRequestDTO;
import com.dortavik.prime.tracking.pilot.common.dto.events.cashless.ActivityStartCashlessEvent;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.BasicPilotInfoDTO;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.PilotActivityCommonDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.PilotDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.UserDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.VehiclePilotMappingDto;
import com.dortavik.prime.tracking.pilot.common.dto.sectionWisePreference.SectionDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.LinehaulTripDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.VehicleContextInfo;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.VehicleNodeTrackingIdJourneyIdDto;
import com.dortavik.prime.tracking.pilot.common.enums.ClientWareHouseLocationAccuracy;
import com.dortavik.prime.tracking.pilot.common.enums.UserRole;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityAction;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityAssetStatus;
import com.dortavik.prime.tracking.pilot.common.enums.lockspace.LockNamespace;
import com.dortavik.prime.tracking.pilot.common.enums.node.NodeStatus;
import com.dortavik.prime.tracking.pilot.common.enums.payout.DetentionType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidActionException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.VehicleAssetHandover;
import com.dortavik.prime.tracking.pilot.common.model.mysql.vehicletracking.VehicleNodeTrackingOverrides;
import com.dortavik.prime.tracking.pilot.common.service.ActivityEndEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.enums.AllocationEnums;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.ActivityDeleteEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.ActivityStartEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.AllocationChangeEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.ExcessDryRunCreationEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.PilotInEvent;
import com.dortavik.prime.tracking.pilot.common.util.ListConversionUtils;
import com.dortavik.prime.tracking.pilot.common.util.OptionalConsumer;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import lombok.NonNull;
import org.joda.time.Period;
import org.quartz.SchedulerException;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;
import static com.dortavik.athena.utility.enums.NodeType.CLIENT_WAREHOUSE;
import static com.dortavik.athena.utility.enums.NodeType.PITSTOP;
import static com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus.COMPLETED;
import static com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus.PLANNED;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static java.util.stream.Collectors.groupingBy;

/**
 * Reads pilot activities, saves them with optimistic locking, and applies start/end actions from
 * the app, the system and PSE, including their side effects. Runs the automatic flows on them:
 * extending an activity to the next vehicle hop, checking primary pilots in and out at pitstops
 * based on pilot or vehicle location, moving activity times to vehicle tracking ETAs, and reacting
 * to pilot-in and dry-run events through the allocation caches and matching.
 */
@Service
public class ActivityServiceImpl implements ActivityService {

  private static final Logger log = LoggerFactory.getLogger(ActivityServiceImpl.class);

  /**
   * A separate logger named for optimistic lock failures, so both saveOptimistic overloads can
   * trace them apart from the service's main log.
   */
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

  /**
   * Used to fetch this service's own Spring bean, so that lock and transaction annotations apply
   * when one method here calls another that carries them.
   */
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
   * Lazily injected like asyncLazyService; auto check-in uses it to send ACTIVITY_END as a system
   * action, so the end runs through the regular duty action path.
   */
  @Autowired
  @Lazy
  private DutyActionService dutyActionService;

  // Proxied bean of this service, so that calls on it go through Spring's interceptors.
  private ActivityService getSpringProxy() {
    return (ActivityService) applicationContext.getBean(getClass());
  }

  /**
   * Returns TRUE only after NEW_DUTY_WITH_BONUS was handed to the async notifier. That happens
   * when the duty reports at a pitstop, the hub for that id exists and a bonus master row is valid
   * at the current time. Any other reporting node type, a missing hub or no bonus row returns
   * FALSE with no notification.
   */
  @Override
  public Boolean sentBonusNotification(PilotDuty p){
    Boolean sentFlag =  Boolean.FALSE;
    if(p.getReportingNodeType().equals(NodeType.PITSTOP)){
      Hub actionHub = hubService.findByHubId(p.getReportingNodeId());
      if(actionHub != null) {
        // The bonus lookup uses the hub code rather than its id, evaluated at the current instant
        // in epoch millis.
        BonusMaster bonusMaster = bonusMasterService.getBonusMasterDataForHubForTimestamp(actionHub.getCode(), DateTime.now().getMillis());
        if(bonusMaster != null) {
          asyncLazyService.notify(p, null, PilotAppNotificationType.NEW_DUTY_WITH_BONUS, null, HistoryTriggerSource.PSE);
          sentFlag = Boolean.TRUE;
        }
      }
    }
    return sentFlag;
  }

  /**
   * Returns 1 when the pilot's latest duty is still open and already has a planned or in-progress
   * activity from the same start node as the request, otherwise -1. No latest duty, or a COMPLETED
   * one, gives -1 without reading any activities.
   */
  private int checkMultipleActivitiesFromHubForAPilot(PilotActivityDto pilotActivityDto) {
    Long pilotId = pilotActivityDto.getPilotId();
    PilotDuty latestDuty = dutyService.getLatestDutyByUserId(pilotId);
    // Any state other than COMPLETED counts as open here, so planned and in-progress duties are
    // both checked.
    if (null != latestDuty && latestDuty.getDutyState() != PilotDutyState.COMPLETED) {
      return checkMultipleActivitiesFromHubForAPilot(latestDuty.getId(),
        new NodeDto(pilotActivityDto.getStartNodeId(), pilotActivityDto.getStartNodeType()), pilotId);
    }
    return -1;
  }

  /**
   * Action types that validateManualActionForActivity may block at hubs listed in
   * MANUAL_ACTION_DISABLED_NODES; every other action type passes through that check.
   */
  private static final List<PilotDutyActionType> MANUAL_ACTION_TYPES = Arrays.asList(PilotDutyActionType.ACTIVITY_START,
                                                                                     PilotDutyActionType.ACTIVITY_END);
  /**
   * Scans the duty's active planned and in-progress activities, newest expected start first, for
   * one whose start node matches. The first match logs a warning and returns 1; no match, or no
   * activities, returns -1. Creation validation passes the requested start node. Beat extension
   * passes the end node of the activity being extended, so an existing activity from that node
   * blocks the extension.
   */
  private int checkMultipleActivitiesFromHubForAPilot(Long latestDutyId, NodeDto startNode, Long pilotId) {
    List<PilotActivity> pilotActivities = getPilotActivitiesByDutyAndStatusIn(latestDutyId,
      Arrays.asList(ActivityStatus.PLANNED, ActivityStatus.IN_PROGRESS));
    if (CollectionUtils.isEmpty(pilotActivities))
      return -1;
    for (PilotActivity activity : pilotActivities) {
      // Both id and node type must match; the same numeric id under another node type is treated
      // as a different node.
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

    // Returns a code rather than throwing, and the checks run in this order, so the first failure
    // decides it. 0 means fewer than two plan points. 1 means a duplicate start node. 3 means a
    // system-created request within ten hours of the latest duty's completion. 4 means the pilot
    // already holds an active activity on the first plan's tracking. -1 means every check passed.
    if (CollectionUtils.isEmpty(pilotActivityDto.getPilotActivityPlanList())
        || pilotActivityDto.getPilotActivityPlanList().size() < 2) {
      return 0;
    }

    // A null or absent latest duty is allowed here; the duplicate check looks up the latest duty
    // by itself.
    if (checkMultipleActivitiesFromHubForAPilot(pilotActivityDto) != -1) {
      return 1;
    }

    // Example: the latest duty completed at 09:00 and a system-user request arrives at 15:00.
    // 09:00 plus 10 hours is 19:00, still after now, so the code is 3. At 20:00 the same request
    // passes on to the next check. Requests from other users never get code 3.
    if(latestDuty!=null && pilotActivityDto.getAssociatedUserId() != null && pilotActivityDto.getAssociatedUserId().equals(Constants.SYSTEM_USER) && latestDuty.getDutyState()==PilotDutyState.COMPLETED && latestDuty.getActualCompletionTimestamp().plusHours(10).isAfterNow()){
      return 3;
    }
    // Only runs once the earlier checks have passed; its tracking id comes from the first plan
    // point only.
    if (checkMultipleActivitiesForSameVntAndPilot(pilotActivityDto)) {
      return 4;
    }
    return -1;
  }

  /**
   * True when the pilot already has an active activity among those whose plans sit on the first
   * plan point's tracking, as returned by the plan service for that tracking. An empty plan list,
   * or no plans on that tracking, gives false.
   */
  private boolean checkMultipleActivitiesForSameVntAndPilot(PilotActivityDto pilotActivityDto) {

    if (CollectionUtils.isEmpty(pilotActivityDto.getPilotActivityPlanList())) {
      return false;
    }
    // Only the first plan point's tracking is checked; later points of the requested activity are
    // not compared.
    Long vntId = pilotActivityDto.getPilotActivityPlanList().get(0).getVehicleNodeTrackingId();
    Long pilotId = pilotActivityDto.getPilotId();

    List<PilotActivityPlan> plansNotEndingAtVnt =
        activityPlanService.getActivityPlansForTrackingIdAndNodeSequenceNotMaxSequence(vntId);
    if (CollectionUtils.isEmpty(plansNotEndingAtVnt)) {
      return false;
    }
    List<Long> activityIds =
        plansNotEndingAtVnt.stream().map(PilotActivityPlan::getPilotActivityId).collect(Collectors.toList());

    // getByIdList loads regardless of the active flag, so the isActive test below is what excludes
    // deleted activities.
    List<PilotActivity> pilotActivities = getByIdList(activityIds);


    // Any matching activity suffices; which one is found does not matter because only its presence
    // is returned.
    PilotActivity sameVntPilotId =
        pilotActivities.stream()
            .filter(x -> (x.getIsActive() && x.getPilotId().equals(pilotId))).findAny()
            .orElse(null);

    return sameVntPilotId != null;

  }

  /**
   * Active activities only, ordered by id, for all the given pilot trips together.
   */
  @Override
  public List<PilotActivity> getPilotActivities(List<Long> pilotTripIds) {
    return pilotActivityRepository.findByPilotTripIdInAndIsActiveTrueOrderById(pilotTripIds);
  }

  @Override
  public List<PilotActivity> getPilotActivitiesByDutyIdInIgnoreIsActive(List<Long> dutyIds) {
    return pilotActivityRepository.findByPilotDutyIdIn(dutyIds);
  }

  @Override
  public List<PilotActivity> getPilotActivitiesByStatusAndDutyIdIn(
      List<ActivityStatus> status, List<Long> dutyIds) {

    // Statuses are passed as enum names because this repository query takes strings. An empty
    // status list or an empty duty list returns a new empty list without querying.
    List<String> allStatus = status.stream().map(Enum::name).collect(Collectors.toList());

    if (CollectionUtils.isEmpty(allStatus) || CollectionUtils.isEmpty(dutyIds)) {
      return new ArrayList<>();
    }
    return pilotActivityRepository.findByActivityStatusInAndDutyIdIn(allStatus, dutyIds);
  }

  @Override
  public List<PilotActivity> getPilotActivitiesByPilotIdAndStatus(
      Long pilotId, List<ActivityStatus> status) {

    // An empty status list short-circuits to a new mutable empty list instead of sending an empty
    // IN clause to the repository.
    if (CollectionUtils.isEmpty(status)) {
      return new ArrayList<>();
    }
    return pilotActivityRepository.findByPilotIdAndActivityStatusInAndIsActiveIsTrue(
        pilotId, status);
  }

  /**
   * Returns the pilot's active activities in the given statuses that have no vehicle number and
   * are of type DRY_RUN. An empty status list returns an empty list without a query.
   */
  private List<PilotActivity> getPilotActivitiesByPilotIdAndStatusAndActivityTypeWithoutVehicle(
      Long pilotId, List<ActivityStatus> status, ActivityType activityType) {

    if (CollectionUtils.isEmpty(status)) {
      return new ArrayList<>();
    }

    return pilotActivityRepository.findByPilotIdAndActivityStatusInAndVehicleNumberIsNullAndActivityTypeAndIsActiveIsTrue(
        pilotId, status, ActivityType.DRY_RUN);
  }

  /**
   * Combines planned and in-progress dry runs without a vehicle, which have no time limit, with
   * completed ones whose actual completion falls strictly between seven days ago and now. Planned
   * and in-progress entries come first in the result, then completed ones. Node display names are
   * filled before returning.
   */
  @Override
  public List<PilotActivityCashbookDto> getPilotActivitiesCashbookDtoByPilotIdAndStatus(Long pilotId) {
    // Example: called at noon, a dry run completed at 13:00 eight days earlier is left out, while
    // one completed at 13:00 six days earlier is included.
    Long cutOffStartDateForPilotDryRunHardCheck = DateTime.now().minusDays(7).getMillis();

    List<PilotActivityCashbookDto> inProgressAndPlannedDryRunActivities = getPilotActivitiesByPilotIdAndStatusAndActivityTypeWithoutVehicle(
        pilotId, Arrays.asList(ActivityStatus.IN_PROGRESS, ActivityStatus.PLANNED), ActivityType.DRY_RUN)
        .stream()
        .map(PilotActivityCashbookDto::new)
        .collect(Collectors.toList());

    log.info("IN_PROGRESS, PLANNED activities for pilot id {} size {}", pilotId, inProgressAndPlannedDryRunActivities.size());
    // Completed entries are limited by actual completion time, not by start, so a dry run that
    // started before the window but finished inside it is included.
    List<PilotActivityCashbookDto> completedActivities =
        pilotActivityRepository.findByPilotIdAndActivityStatusInAndActivityTypeAndIsActiveIsTrueAndVehicleNumberIsNullAndActualCompletionTimeGreaterThanAndActualCompletionTimeLessThan(
                pilotId, Collections.singletonList(ActivityStatus.COMPLETED), ActivityType.DRY_RUN,
                new DateTime(cutOffStartDateForPilotDryRunHardCheck), DateTime.now())
            .stream()
            .map(PilotActivityCashbookDto::new)
            .collect(Collectors.toList());

    log.info("Completed activities for pilot id {} size {}", pilotId, completedActivities.size());
    List<PilotActivityCashbookDto> result = new ArrayList<>();
    result.addAll(inProgressAndPlannedDryRunActivities);
    result.addAll(completedActivities);
    // Display names are resolved for both lists in one batch lookup, after they are merged.
    setDisplayTypeForStartAndEndNode(result);
    return result;
  }

  /**
   * Collects every start and end node that has both id and type, resolves display strings in one
   * call, then writes them back onto the same DTOs. A node with a missing id or type keeps no
   * display name, and a node absent from the returned map gets null.
   */
  private void setDisplayTypeForStartAndEndNode(
      List<PilotActivityCashbookDto> pilotActivityCashbookDtos) {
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

    // The returned map is keyed by the Pair's toString(), so the write-back below builds its keys
    // the same way to find the entries.
    Map<String, String> displayStringMap =
        primeNodeService.getDisplayStringMapFromTypeAndId(pairList);
    // Mutates the DTOs in place; the caller's list is what gets returned.
    pilotActivityCashbookDtos.forEach(
        a -> {
          if (null != a.getStartNodeId() && null != a.getStartNodeType()) {
            a.setStartNodeDisplayName(displayStringMap.get(Pair.of(a.getStartNodeId(), a.getStartNodeType()).toString()));
          }
          if (null != a.getEndNodeId() && null != a.getEndNodeType()) {
            a.setEndNodeDisplayName(displayStringMap.get(Pair.of(a.getEndNodeId(), a.getEndNodeType()).toString()));
          }
        });
  }

  /**
   * Active activities only, newest expected start first; callers that take the first element
   * therefore get the latest planned one.
   */
  @Override
  public List<PilotActivity> getPilotActivitiesByDutyAndStatusIn(
      Long dutyId, List<ActivityStatus> statuses) {
    return pilotActivityRepository.findByPilotDutyIdAndActivityStatusInAndIsActiveOrderByExpectedStartTimestampDesc(
        dutyId, statuses, Boolean.TRUE);
  }

  /**
   * A null duty id returns an empty list without querying; otherwise active activities in
   * ascending expected start.
   */
  @Override
  public List<PilotActivity> getPilotActivitiesByDuty(Long dutyId) {
    List<PilotActivity> pilotActivityList = new ArrayList<>();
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

  /**
   * Unlike getPilotActivitiesByDuty, this includes inactive (deleted) activities.
   */
  @Override
  public List<PilotActivity> getAllPilotActivitiesByDuty(Long dutyId) {

    List<PilotActivity> pilotActivityList = new ArrayList<>();
    if (dutyId != null) {
      pilotActivityList = pilotActivityRepository.findByPilotDutyIdOrderByExpectedStartTimestamp(dutyId);
    }
    return pilotActivityList;
  }

  /**
   * Node type and status go in as enum names, because this repository query takes strings; it
   * returns planned activities starting at the given pitstop hub.
   */
  @Override
  public List<PilotActivity> getAllAllocatedPilotsByStartHubId(Long hubId) {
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

  /**
   * Only activities starting at pitstops are returned, whatever the hub ids name.
   */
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

  /**
   * No active filter: deleted activities are returned too, and ids with no row are simply absent
   * from the result.
   */
  @Override
  public List<PilotActivity> getByIdList(List<Long> activityIdList) {
    return pilotActivityRepository.findAllById(activityIdList);
  }

  @Override
  public List<PilotActivity> findCompletedActivitiesByIdIn(List<Long> activityIdList) {
    return pilotActivityRepository.findByIdInAndIsActiveIsTrueAndActivityStatus(activityIdList,
        ActivityStatus.COMPLETED);
  }


  /**
   * For each requested activity, lists the active activities of its duty that run on the same
   * vehicle. The activity itself is included when it is active. An activity without a vehicle maps
   * to a one-element list holding only itself. Example: duty 7 holds A and B on vehicle V and C on
   * vehicle W; a request for [A] gives A -> [A, B]. An empty input returns an empty map.
   */
  @Override
  public Map<Long, List<PilotActivity>> getActivityIdToSameVehicleActivityMap(List<Long> activityIds) {
    if (CollectionUtils.isEmpty(activityIds)) {
      return new HashMap<>();
    }
    List<PilotActivity> activities = getByIdList(activityIds);
    Map<Long, List<PilotActivity>> activityIdToSameVehicleActivityMap = new HashMap<>();
    // All involved duties are loaded in one query and grouped by duty, instead of one query per
    // activity.
    Set<Long> dutyIds = activities.stream().map(PilotActivity::getPilotDutyId).collect(Collectors.toSet());
    List<PilotActivity> allActivities = getPilotActivitiesByDutyIdIn(new ArrayList<>(dutyIds));
    Map<Long, List<PilotActivity>> dutyIdToActivityMap =
        allActivities.stream().collect(Collectors.groupingBy(PilotActivity::getPilotDutyId));
    activities.forEach(activity -> {
      // The lambda's return only skips this activity; the forEach continues with the next one.
      if (activity.getVehicleNumber() == null) {
        activityIdToSameVehicleActivityMap.put(activity.getId(), Collections.singletonList(activity));
        return;
      }
      // A duty with no active activities yields an empty list under the activity's id, not a
      // missing key.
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

  /**
   * Saves through the repository. When the store reports a concurrent change, the exception is
   * traced to the dedicated logger and a new OptimisticLockingFailureException with the same
   * message is thrown, so the caller sees the failure. Nothing is retried here, and the returned
   * entity is the one the repository hands back.
   */
  @Override
  public PilotActivity saveOptimistic(PilotActivity activity) {
    try {
      return pilotActivityRepository.save(activity);
    } catch (OptimisticLockingFailureException oex) {
      optimisticLockExceptionLogger.trace("OptimisticLockingFailureException {}", oex);
      throw new OptimisticLockingFailureException(oex.getMessage());
    }
  }

  /**
   * Batch version of saveOptimistic with the same failure handling; the saved entities are not
   * returned, so callers keep using their own instances.
   */
  @Override
  public void saveOptimistic(List<PilotActivity> activities) {
    try {
      pilotActivityRepository.saveAll(activities);
    } catch (OptimisticLockingFailureException oex) {
      optimisticLockExceptionLogger.trace("OptimisticLockingFailureException {}", oex);
      throw new OptimisticLockingFailureException(oex.getMessage());
    }
  }

  /**
   * Activity ids are de-duplicated, so several plans of one activity cause a single load.
   */
  @Override
  public List<PilotActivity> getActivitiesForPlans(List<PilotActivityPlan> plans) {
    List<Long> activityIds = plans.stream().map(PilotActivityPlan::getPilotActivityId).distinct().collect(Collectors.toList());
    return getByIdList(activityIds);
  }

  /**
   * Returns the trackings from the start tracking up to the next stop of the same journey (same id
   * and type) that is not a fuel pump, both ends included. Fuel pumps in between stay in the
   * result. Example: stops 2 (start), 3 (fuel pump) and 4 (warehouse) on journey J give [2, 3, 4].
   * An unknown start id, or no later non-fuel stop, gives an empty list.
   */
  @Override
  public List<TrackingDto> getTrackingsForActivityPlanV2(List<TrackingDto> allTrackings, Long startTrackingId) {
    List<TrackingDto> currentActivityTrackings = new ArrayList<>();
    Optional<TrackingDto> startNode = allTrackings.stream().filter(x -> x.getId().equals(startTrackingId)).findAny();
    startNode.ifPresent(start -> {
      // The end is the lowest stop sequence above the start among non-fuel-pump nodes of the same
      // journey.
      Optional<TrackingDto> endNode =
          allTrackings.stream().filter(x -> x.getStopSequence() > start.getStopSequence()
              && x.getJourneyId().equals(start.getJourneyId()) && x.getJourneyType().equals(start.getJourneyType())
              && !x.getNodeType().equals(NodeType.FUEL_PUMP))
              .min(Comparator.comparing(TrackingDto::getStopSequence));
      // Selection is by sequence range and journey, so every node between start and end is
      // included whatever its type.
      endNode.ifPresent(end ->
          currentActivityTrackings.addAll(allTrackings.stream()
              .filter(x -> x.getStopSequence() >= start.getStopSequence()
                  && x.getStopSequence() <= end.getStopSequence() && x.getJourneyType().equals(start.getJourneyType())
                  && x.getJourneyId().equals(start.getJourneyId())).collect(Collectors.toList()))
      );
    });
    return currentActivityTrackings;
  }


  /**
   * Expects a non-empty list: the first element supplies journey type and id for the trip lookup,
   * and the last element's actual in time is checked.
   */
  @Override
  public Boolean isTripLegClosed(List<VehicleNodeTrackingDto> relevantNodeList) {
    LinehaulTripDto linehaulTripDto = vehicleTrackingTriggerService.lookupTripDtoForTripId(
        relevantNodeList.get(0).getJourneyType(), relevantNodeList.get(0).getJourneyId());
    // Closed means the last node already has an actual in time, the trip lookup returned null, or
    // the trip has a closed timestamp. Any one of these is enough.
    return null != relevantNodeList.get(relevantNodeList.size() - 1).getActualInTimestamp() ||
        null == linehaulTripDto || null != linehaulTripDto.getClosedTimestamp();
  }

  /**
   * An empty or null id collection returns an empty map without a query; ids with no row are
   * absent from the map.
   */
  @Override
  public Map<Long, PilotActivity> getIdToActivityMap(Collection<Long> pilotActivityIds) {
    if (CollectionUtils.isEmpty(pilotActivityIds)) {
      return new HashMap<>();
    }
    List<PilotActivity> activities = pilotActivityRepository.findAllById(pilotActivityIds);
    return activities.stream().collect(Collectors.toMap(PilotActivity::getId, x -> x));
  }


  /**
   * Picks the activity that action validation treats as current. First choice is the first
   * in-progress activity by expected start. Next is a planned one starting at the node the pilot
   * cache reports as current, or else the planned one with the lowest id. Last is the completed
   * one with the latest actual completion. A duty with no active activities gives null.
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
    // More than one in-progress activity is possible here; the earliest by expected start is used.
    if (!CollectionUtils.isEmpty(inProgressActivities)) {
      firstActivity = inProgressActivities.get(0);
    }
    // The pilot cache is consulted only when nothing is in progress, which avoids a cache read in
    // the common case.
    if (firstActivity == null && !CollectionUtils.isEmpty(plannedActivities)) {
      PilotCacheObject pilotStates = pilotPoolCacheService.get(pilotId, true);
      firstActivity = plannedActivities.stream().filter(x -> x.getStartNode().equals(pilotStates.getCurrentNodeDto())).findAny()
          .orElse(plannedActivities.stream().min(Comparator.comparing(PilotActivity::getId)).orElse(null));
    }
    // Completed activities are a last resort, so an action right after a completion validates
    // against that completed activity.
    if (firstActivity == null && !CollectionUtils.isEmpty(completedActivities)) {
      firstActivity = completedActivities.stream().max(Comparator.comparing(PilotActivity::getActualCompletionTime)).orElse(null);
    }
    return firstActivity;
  }


  /**
   * Applies one action to one activity and returns the duty. It returns null when the activity id
   * is missing, the activity is not found, or validation rejects the action. hardUpdate skips
   * validateAction but still runs trip verification. After the change, an action event is pushed
   * for primary pilots on a tracked stop, and the async hook fires only when the status really
   * changed.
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

    // For an end on an already started activity, the end time is kept from falling before the
    // start. A requested time earlier than the start becomes now, and if the start itself lies
    // after now the end becomes start plus 1 ms. Example: start 10:00 and requested 09:50 at 10:30
    // gives 10:30; a start of 10:40 with now at 10:30 gives 10:40 plus 1 ms.
    if (actionDto.getActionType() == PilotDutyActionType.ACTIVITY_END && activity.getActualStartTimestamp() != null) {
      DateTime executionTimestamp = DateTime.now();
      if (actionDto.getTimestamp().isBefore(activity.getActualStartTimestamp())) {
        actionDto.setTimestamp(DateTime.now());
      }
      if (activity.getActualStartTimestamp().isAfter(executionTimestamp)) {
        actionDto.setTimestamp(activity.getActualStartTimestamp().plus(1L));
      }
    }

    // Captured before any change, so that the async state-change hook at the end can compare old
    // and new status.
    ActivityStatus oldStatus = activity.getActivityStatus();
    // The e-way bill alert runs before validation, so it can fire even when validateAction later
    // rejects the action.
    verifyAlertForEWayBill(pilot, activity, actionDto, historyTriggerSource);
    PilotActivity firstActivity = getFirstActivityForAction(duty.getId(), pilot.getId());

    // Co-pilot activities are loaded once and reused by validation, the pilot-role update on start
    // and the end cascade.
    List<PilotActivity> coPilotActivities = pilotAppActivityService.getCoPilotActivities(actionDto.getActivityId());

    // Returning null here leaves the activity unchanged; nothing has been saved yet at this point.
    if (!hardUpdate)
      if (!activityActionValidation.validateAction(pilot, duty, activity, firstActivity, coPilotActivities, actionDto, historyTriggerSource)) {
        return null;
      }
    // Runs even for hard updates, so trip verification cannot be skipped by the hardUpdate flag.
    activityActionValidation.validateTripVerification(actionDto, activity);

    if (actionDto.getActionType() == PilotDutyActionType.ACTIVITY_START) {
      log.info("On activity start");
      // The manual start time is recorded for app, system and PSE sources and overwritten on each
      // repeat; other sources, such as VEHICLE, only set the actual start.
      if (historyTriggerSource == HistoryTriggerSource.PILOT_APP ||
          historyTriggerSource == HistoryTriggerSource.SYSTEM ||
          historyTriggerSource == HistoryTriggerSource.PSE
      ) {
        activity.setManualStartTimestamp(actionDto.getTimestamp());
      }
      // The actual start and IN_PROGRESS are set only once, so a repeated start keeps the first
      // start time.
      if (activity.getActualStartTimestamp() == null) {
        activity.setActualStartTimestamp(actionDto.getTimestamp());
        activity.setActivityStatus(ActivityStatus.IN_PROGRESS);
      }

      // The activity is saved before previous activities are closed and plans updated, so those
      // later steps read it as in progress.
      activity.setScannedAtStart(Boolean.TRUE);
      saveOptimistic(activity);
      log.info("Activity {} {}", activity.getId(), ActivityStatus.IN_PROGRESS);

      // Every other in-progress activity of the pilot is closed, leaving this one as the only
      // in-progress activity, before the first plan point is marked LEFT.
      setAllPreviousActivitiesComplete(activity);
      updateActivityPlanAndHistory(activity, actionDto, historyTriggerSource);
      // The role update receives the co-pilot activities loaded earlier, not a fresh read.
      activityPlanService.updatePilotRoleOnActivityStart(activity, coPilotActivities);
      // Indiscipline penalties apply only to activities starting at a pitstop.
      if (activity.getStartNodeType().equals(NodeType.PITSTOP)) {
        pilotPenaltyService.applyPenaltiesForPilotIndisciplineOnActivityStart(activity);
      }
      // A dry run without a vehicle that ends at a pitstop gets a scheduled end event, timed by
      // getScheduledTimestampForActivityEnd and carrying no vehicle in time.
      if (activity.getVehicleNumber() == null && activity.getEndNodeType().equals(NodeType.PITSTOP)) {
        createActivityEndEvent(activity, getScheduledTimestampForActivityEnd(activity), null);
      }

    }
    else if (actionDto.getActionType() == PilotDutyActionType.ACTIVITY_END) {
      // End handling also cascades to co-pilot activities; see processActivityEnd.
      processActivityEnd(historyTriggerSource, activity, actionDto, pilot, duty, coPilotActivities);
    } else {
      // Any other action type, such as plan reached or left, only stamps the plan point and
      // refreshes the pilot cache.
      updateActivityPlanAndHistory(activity, actionDto, historyTriggerSource);
    }

    // The vehicle side is told about the action only for a primary pilot acting on a tracked stop;
    // other pilots' actions are not pushed.
    if (actionDto.getVehicleNodeTrackingId() != null && pilot.getIsPrimaryPilot()) {
      log.info("Push pilot base action events to tweak vehicle for pilotId {}", pilot.getId());
      pilotEventSendingService.pushActionEvent(actionDto, activity, historyTriggerSource);
    }
    // oldStatus was read before the action, so a repeated start or end that leaves the status
    // unchanged does not trigger the hook.
    if (activity.getActivityStatus() != oldStatus)
      asyncLazyService.afterActivityStateChangeAsync(activity, oldStatus, activity.getActivityStatus());
    return duty;
  }

  /**
   * For an in-progress activity without a vehicle, the end is the actual start plus the polyline's
   * increased delta. With no polyline, or for any other activity, it is the stored expected
   * completion. Example: start 10:00 with an increased delta of 90 minutes gives 11:30.
   */
  private DateTime getScheduledTimestampForActivityEnd(PilotActivity activity) {
    if (activity.getVehicleNumber() == null && ActivityStatus.IN_PROGRESS.equals(activity.getActivityStatus())) {
      HopPolylineDto hopPolyline = hopPolylineService
          .getHopPolyline(activity.getStartNodeType(), activity.getStartNodeId(),
              activity.getEndNodeType(), activity.getEndNodeId(), true);
      if (hopPolyline == null) {
        return activity.getExpectedCompletionTimestamp();
      }
      // Only reached when the activity is in progress; the same method set the actual start just
      // before, so that start is non-null here.
      return activity.getActualStartTimestamp().plus(hopPolyline.getIncreasedDeltaMillis().longValue());
    }
    return activity.getExpectedCompletionTimestamp();
  }


  /**
   * Saves driving behaviour, ends this activity, then may end co-pilot activities at the same
   * timestamp. When this activity's first plan role is not DRY_RUN, it auto-ends co-pilots whose
   * role is DRY_RUN or whose pilot the cache marks primary. A failure on one co-pilot is logged
   * and the loop continues.
   */
  private void processActivityEnd(HistoryTriggerSource historyTriggerSource, PilotActivity activity, PilotActionRequestDTO actionDto, User pilot, PilotDuty duty, List<PilotActivity> coPilotActivities) {
    // Driving behaviour is stored before the end is recorded, using the activity's state as
    // loaded.
    activityWiseDrivingBehaviourService.saveActivityWiseDrivingBehaviourForActivity(activity.getId(), activity.getPilotId());
    processActivityEndForPilotActivity(historyTriggerSource, activity, actionDto, pilot, duty);

    Map<Long, List<PilotActivityPlan>> activityPlanMap = activityPlanService.getActivityIdToPlanMapByActivities(coPilotActivities);
    // The role comes from the first plan of this activity; an activity with no plans ends alone
    // without cascading.
    if (!CollectionUtils.isEmpty(activityPlanMap.get(activity.getId()))) {
      PilotRole currentActivityRole = activityPlanMap.get(activity.getId()).get(0).getPilotRole();
      if (!currentActivityRole.equals(PilotRole.DRY_RUN)) {
        for (PilotActivity pilotActivity : coPilotActivities) {
          if (!CollectionUtils.isEmpty(activityPlanMap.get(pilotActivity.getId()))) {
            // Each co-pilot end is isolated, so one failing end does not undo this activity's end
            // or stop the other co-pilots.
            try {
              PilotRole coPilotRole = activityPlanMap.get(pilotActivity.getId()).get(0).getPilotRole();
              PilotCacheObject pilotCacheObject = pilotPoolCacheService.get(pilotActivity.getPilotId(), true);
              // A co-pilot whose cache entry is missing still ends here when its own plan role is
              // DRY_RUN.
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
   * Returns early only when the activity is COMPLETED with both manual and actual completion set.
   * A completed activity without a manual time still takes one from app or PSE sources. After
   * saving, it stamps the last plan point, creates a pilot trip when PSE ended it, and checks
   * whether the duty can close.
   */
  private void processActivityEndForPilotActivity(HistoryTriggerSource historyTriggerSource, PilotActivity activity, PilotActionRequestDTO actionDto, User pilot, PilotDuty duty) {
    // All three conditions must hold to skip, so a completion set by the system can still be
    // confirmed manually later.
    if (activity.getActivityStatus().equals(ActivityStatus.COMPLETED) && activity.getManualCompletionTimestamp() != null &&
        activity.getActualCompletionTime() != null) {
      log.info("Activity is already completed {}", activity.getId());
      return;
    }
    // Unlike the start path, SYSTEM is not among the sources that set the manual completion time.
    if (historyTriggerSource == HistoryTriggerSource.PILOT_APP || historyTriggerSource == HistoryTriggerSource.PSE) {
      activity.setManualCompletionTimestamp(actionDto.getTimestamp());
    }
    // The actual completion time is written once; a later end only updates the manual time.
    if (activity.getActualCompletionTime() == null) {
      activity.setActualCompletionTime(actionDto.getTimestamp());
      activity.setActivityStatus(ActivityStatus.COMPLETED);
    }
    // save returns the instance the repository holds, and the following steps use that instance.
    activity = saveOptimistic(activity);
    log.info("Activity {} {}", activity.getId(), ActivityStatus.COMPLETED);
    updateActivityPlanAndHistory(activity, actionDto, historyTriggerSource);
    // Only PSE-ended activities create a pilot trip here, keyed by the request's activity id.
    if (HistoryTriggerSource.PSE.equals(historyTriggerSource))
      pilotTripService.createPilotTripForActivityId(actionDto.getActivityId());
    // The duty closure check is always soft (hardUpdate false), whatever the caller passed in.
    checkDutyClosure(activity, pilot, duty, actionDto, historyTriggerSource, false);
  }

  /**
   * Places an IVR e-way alert call only for a client-warehouse action from the pilot app by the
   * driving pilot, and only when the warehouse location accuracy is neither PERFECT nor MEDIUM.
   * The interval argument is 1 for ACTIVITY_END and ACTIVITY_PLAN_REACHED and 0 for every other
   * action.
   */
  private void verifyAlertForEWayBill(User pilot, PilotActivity activity, PilotActionRequestDTO actionDto,
                                      HistoryTriggerSource historyTriggerSource) {
    if (actionDto.getNodeType() != NodeType.CLIENT_WAREHOUSE)
      return;
    // drivingPilot is a Boolean; the null check comes first so an unset value counts as not
    // driving.
    if (activity.getDrivingPilot() != null && activity.getDrivingPilot() == Boolean.TRUE && historyTriggerSource == HistoryTriggerSource.PILOT_APP) {
      ClientWarehouse cwh = clientWarehouseService.getById(actionDto.getNodeId());
      // Accurate warehouse locations skip the call entirely.
      if (cwh.getLocationAccuracyNew() == ClientWareHouseLocationAccuracy.PERFECT || cwh.getLocationAccuracyNew() == ClientWareHouseLocationAccuracy.MEDIUM)
        return;
      Integer interval = 0;
      if (actionDto.getActionType() == PilotDutyActionType.ACTIVITY_END || actionDto.getActionType() == PilotDutyActionType.ACTIVITY_PLAN_REACHED)
        interval = 1;
      // The tracking id from the request identifies the stop for the call.
      ivrService.makeEWayAlertCall(pilot.getId(), interval, actionDto.getVehicleNodeTrackingId());
    }
  }

    /**
     * Handles actions outside the start/end flow on an active activity. It returns null when the
     * activity id is missing or no active activity has it, and otherwise returns the duty.
     * Unlisted action types change nothing and still return the duty.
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
        // Each case saves the activity itself; there is no shared save after the switch.
        switch (actionDto.getActionType()) {
            case SWAP_PILOT :
                // Swaps the driving flag among the activities whose plans sit at node sequence 0
                // on the same tracking as this activity's first plan. This activity becomes the
                // driver, the others are cleared, and the switch-over is recorded from the
                // previous driver.
                List<PilotActivityPlan> plan = activityPlanService.findAllActivePlanByPilotActivityId(activity.getId());
                if (CollectionUtils.isEmpty(plan)) {
                    return null;
                }
                // The first active plan supplies the tracking on which co-pilots are looked up.
                PilotActivityPlan thisPilotPlan = plan.get(0);
                // Co-pilots are those with a plan at node sequence 0 on that tracking, so pilots
                // joining mid-route are not swapped.
                List<PilotActivityPlan> coPilotPlans = activityPlanService
                        .getActivityPlanByTrackingIdAndNodeSequence(thisPilotPlan.getVehicleNodeTrackingId(), 0);
                if (!CollectionUtils.isEmpty(coPilotPlans) && coPilotPlans.size() < 1) {
                    return null;
                }
                List<Long> coPilotActivityIds =
                        coPilotPlans.stream().map(PilotActivityPlan::getPilotActivityId).collect(Collectors.toList());
                List<PilotActivity> coPilotActivities = getByIdList(coPilotActivityIds);
                PilotActivity previousDrivingActivity = null;
                // If several were flagged as driving, the last one in the list becomes the
                // previous driver passed to switchOver.
                for (PilotActivity pilotActivity : coPilotActivities) {
                    if (null != pilotActivity.getDrivingPilot() && pilotActivity.getDrivingPilot() == TRUE) {
                        previousDrivingActivity = pilotActivity;
                    }
                }
                // Every activity in the group is saved individually, including those whose flag
                // did not change.
                for (PilotActivity pilotActivity : coPilotActivities) {
                    if (pilotActivity.getId().equals(activity.getId())) {
                        pilotActivity.setDrivingPilot(TRUE);
                    } else {
                        pilotActivity.setDrivingPilot(FALSE);
                    }
                    saveOptimistic(pilotActivity);
                }
                // Runs after the flags are saved; previousDrivingActivity may be null when nobody
                // was marked as driving.
                doubleDriverService.switchOver(previousDrivingActivity, activity, actionDto.getTimestamp());
                break;
            // Applies the same start bookkeeping as ACTIVITY_START, but without penalties, role
            // update or end-event scheduling.
            case ACTIVITY_START_SCAN :
                // Unlike ACTIVITY_START, only app and PSE sources set the manual start here, not
                // SYSTEM.
                if (historyTriggerSource == HistoryTriggerSource.PILOT_APP
                        || historyTriggerSource == HistoryTriggerSource.PSE) {
                    activity.setManualStartTimestamp(actionDto.getTimestamp());
                }
                if (activity.getActualStartTimestamp() == null) {
                    activity.setActualStartTimestamp(actionDto.getTimestamp());
                    activity.setActivityStatus(ActivityStatus.IN_PROGRESS);
                }
                activity.setScannedAtStart(TRUE);
                saveOptimistic(activity);
                setAllPreviousActivitiesComplete(activity);
                // The request's action type is rewritten so that updateActivityPlanAndHistory
                // stamps the first plan point as LEFT; the caller's DTO keeps ACTIVITY_START
                // afterwards.
                actionDto.setActionType(PilotDutyActionType.ACTIVITY_START);
                updateActivityPlanAndHistory(activity, actionDto, historyTriggerSource);
                break;
            // Starts the activity if it has not started, but does not set scannedAtStart or close
            // earlier activities. Without node, node type and tracking id in the request,
            // updateActivityPlanAndHistory finds no plan point for this type and only refreshes
            // the pilot cache.
            case DUTY_EXPENSE_SUMMARY :
                if (historyTriggerSource == HistoryTriggerSource.PILOT_APP
                        || historyTriggerSource == HistoryTriggerSource.PSE) {
                    activity.setManualStartTimestamp(actionDto.getTimestamp());
                }
                if (activity.getActualStartTimestamp() == null) {
                    activity.setActualStartTimestamp(actionDto.getTimestamp());
                    activity.setActivityStatus(ActivityStatus.IN_PROGRESS);
                }
                saveOptimistic(activity);
                actionDto.setActionType(PilotDutyActionType.DUTY_EXPENSE_SUMMARY);
                updateActivityPlanAndHistory(activity, actionDto, historyTriggerSource);
                break;
            default :
                break;
        }
        return duty;
    }

    /**
     * Completes every other in-progress active activity of the pilot, using the current time as
     * actual completion. Only status and completion time change; their plans, notifications and
     * events are not touched here.
     */
    private void setAllPreviousActivitiesComplete(PilotActivity activity) {
        List<PilotActivity> pilotActivityList = getActivityByPilotIdAndStatus(activity.getPilotId(),
                ActivityStatus.IN_PROGRESS);
        // The activity passed in is skipped by id, so it stays in progress.
        for (PilotActivity pilotActivity : pilotActivityList) {
            if (!pilotActivity.getId().equals(activity.getId())) {
                pilotActivity.setActivityStatus(ActivityStatus.COMPLETED);
                pilotActivity.setActualCompletionTime(new DateTime());
                saveOptimistic(pilotActivity);
            }
        }
    }

    /**
     * Picks at most one plan point for the action and stamps it, then always refreshes the pilot's
     * cache entry, even when no point matched. With node, node type and tracking id in the
     * request, the first point matching all three with no manual out time is used. Otherwise START
     * takes the first point, END the last, and PLAN_REACHED/LEFT the first node match with no
     * manual out. A null request matches nothing.
     */
    @Override
    public void updateActivityPlanAndHistory(PilotActivity activity,
                                             PilotActionRequestDTO actionDto,
                                             HistoryTriggerSource source) {
        PilotActivityPlan pointToUpdate = null;
        DateTime nextAvailableTime = null;
        // "First" and "last" below follow the order in which the plan service returns the active
        // plans.
        List<PilotActivityPlan> plan = activityPlanService.findAllActivePlanByPilotActivityId(activity.getId());
        // This exact-match branch takes priority for every action type, including start and end,
        // whenever the request carries all three values.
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
            // An activity without active plans leaves pointToUpdate null and only the cache
            // refresh runs.
            if (!CollectionUtils.isEmpty(plan)) {
                pointToUpdate = plan.get(0);
            }
        } else if (null != actionDto && actionDto.getActionType() == PilotDutyActionType.ACTIVITY_END) {
            // The last point is taken as the end node for ACTIVITY_END requests without node
            // details.
            if (!CollectionUtils.isEmpty(plan)) {
                pointToUpdate = plan.get(plan.size() - 1);
            }
        } else if (actionDto != null && (actionDto.getActionType() == PilotDutyActionType.ACTIVITY_PLAN_REACHED
                || actionDto.getActionType() == PilotDutyActionType.ACTIVITY_PLAN_LEFT)) {
            // Node match without a tracking id; points already marked out manually are skipped, so
            // a revisited node stamps the next unclosed visit.
            for (PilotActivityPlan point : plan) {
                if (point.getNodeId().equals(actionDto.getNodeId()) && point.getNodeType() == actionDto.getNodeType()
                        && point.getManualOutTimestamp() == null) {
                    pointToUpdate = point;
                    break;
                }
            }
        }
        // A non-null point implies a non-null request, so actionDto is not read as null below.
        if (null != pointToUpdate) {
            // START and PLAN_LEFT mark the point LEFT and set out times; every other action marks
            // it REACHED and sets in times. Actual times are written once, while manual times are
            // overwritten for app and PSE sources.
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
                // ACTIVITY_END, PLAN_REACHED and any other type that found a point all land here
                // as REACHED.
                pointToUpdate.setNodeStatus(NodeStatus.REACHED);
                if (source == HistoryTriggerSource.PILOT_APP || source == HistoryTriggerSource.PSE) {
                    pointToUpdate.setManualInTimestamp(actionDto.getTimestamp());
                }
                if (pointToUpdate.getActualInTimestamp() == null) {
                    pointToUpdate.setActualInTimestamp(actionDto.getTimestamp());
                }
                PilotActivity latestActivity = pilotActivityRepository
                        .findTop1ByPilotDutyIdAndIsActiveTrueOrderByExpectedStartTimestampDesc(
                                activity.getPilotDutyId());
                nextAvailableTime = source.equals(HistoryTriggerSource.PSE)
                        && !latestActivity.getId().equals(activity.getId())
                        && DateTime.now().getMillis() > activity.getExpectedCompletionTimestamp().getMillis()
                        ? activity.getExpectedCompletionTimestamp()
                        : new DateTime();
                // On an activity end, intermediate points (neither sequence 0 nor max) that are
                // not yet LEFT are closed at the action time. Missing in times are filled, out
                // times are set, manual times are set for app or PSE sources, and the points are
                // marked LEFT.
                if (actionDto.getActionType() == PilotDutyActionType.ACTIVITY_END) {
                    PilotCacheObject pilot = pilotPoolCacheService.get(activity.getPilotId(), true);
                    PilotActivityPlan startPoint = plan.get(0);
                    Long restDurationMillis = 0L;
                    if (activity.getEndNodeType().equals(NodeType.PITSTOP) && pilot != null
                        && !activity.getEndNode().getNodeId().equals(pilot.getHomeNode().getNodeId())) {
                        PilotTripMetricsDto metricsDto = calculatePilotMetricsFromActivityForSameVehicleWithoutChangeover(
                                activity, TRUE, TRUE);
                        restDurationMillis = pilotRestService.getRestTimeForAwayPilot(
                                metricsDto.getDrivingDuration(), metricsDto.getDrivingDistance(),
                                startPoint.getPilotRole());
                    }
                    // Points already LEFT keep their recorded times; only unfinished stops are
                    // closed.
                    List<PilotActivityPlan> intermediatePlans =
                            plan.stream()
                                    .filter(x -> !x.getNodeSequence().equals(0)
                                            && !x.getNodeSequence().equals(x.getMaxSequence())
                                            && !x.getNodeStatus().equals(NodeStatus.LEFT))
                                    .collect(Collectors.toList());
                    if (!CollectionUtils.isEmpty(intermediatePlans)) {
                        // The in time is filled only when missing, so an earlier recorded arrival
                        // survives, while the out time is always the end time.
                        intermediatePlans.forEach(x -> {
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
                        // Intermediate plans are saved before the chosen point.
                        activityPlanService.updatePlans(intermediatePlans);
                    }
                }
            }
            // Saves only the chosen point; other plan points changed here were saved above.
            activityPlanService.updatePlans(pointToUpdate);
        }
        // Runs for every call, so the cache reflects the new activity state even when no plan
        // point was stamped.
        pilotPoolCacheService.update(activity.getPilotId());
    }

    /**
     * Tries DUTY_END only for an in-progress duty whose activity ended at a pitstop with the id of
     * the hub for the pilot's current location code, and only after the on-duty time condition
     * below. InvalidActionException from the duty service is logged and swallowed, so the activity
     * end stands either way.
     */
    private void checkDutyClosure(PilotActivity pilotActivity,
                          User pilot,
                          PilotDuty duty,
                          PilotActionRequestDTO actionDto,
                          HistoryTriggerSource historyTriggerSource,
                          boolean hardUpdate) {
        log.info("Checking duty {} closure on activity {} end", duty.getId(), pilotActivity.getId());
        // A duty in any state other than IN_PROGRESS or COMPLETED also falls through without
        // action.
        if (duty.getDutyState() == PilotDutyState.COMPLETED) {
            return;
        }
        if (duty.getDutyState() == PilotDutyState.IN_PROGRESS) {
            // A copy is used so the caller's request keeps its activity action type.
            PilotActionRequestDTO tmpActionDto = new PilotActionRequestDTO();
            tmpActionDto.copy(actionDto);
            tmpActionDto.setActionType(PilotDutyActionType.DUTY_END);
            // The home hub is resolved from the pilot's current location code, not from the duty.
            Hub hub = hubService.findByHubCode(pilot.getCurrentLocation());
            if (pilotActivity.getEndNodeId().equals(hub.getId()) && pilotActivity.getEndNodeType() == NodeType.PITSTOP) {
                log.info("activity {} ended at location same as his home hub {}", pilotActivity.getId(),
                        pilot.getCurrentLocation());
                // Example: reported at 08:00 and ended at 12:30 is 4.5 hours, so the duty ends; at
                // 11:30 it is 3.5 hours and the duty stays open. A null reporting time never
                // closes it.
                DateTime reportingTime = duty.getActualReportTimestamp();
                // close the duty only once the pilot has been on duty for more than four hours
                if (null != reportingTime
                        && new DateTime().getMillis() - reportingTime.getMillis() > 4 * Constants.MILLIS_IN_HOUR) {
                    try {
                        // Passes the caller's hardUpdate flag; processActivityEndForPilotActivity
                        // always passes false.
                        dutyService.modifyDutyStatus(pilot, duty, tmpActionDto, hardUpdate);
                    } catch (InvalidActionException e) {
                        log.info("Unable to execute modifyDutyStatus {}", e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Soft-deletes every active planned or in-progress activity of the duty together with its
     * plans by clearing isActive; no rows are removed. Activities are saved first, then plans. A
     * DELETION change is logged and a delete notification sent for each activity. No such
     * activities means nothing happens.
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
                // Activities are flagged in memory first and all saved in one batch below.
                activity.setIsActive(false);
                List<PilotActivityPlan> planList = activityIdToPlanMap.get(activity.getId());
                if (!CollectionUtils.isEmpty(planList)) {
                    for (PilotActivityPlan plan : planList) {
                        plan.setIsActive(false);
                        activityPlanList.add(plan);
                    }
                }
            }
            // An optimistic lock failure here propagates before plans are saved, logs are written
            // or notifications are sent.
            saveOptimistic(activities);
            if (!CollectionUtils.isEmpty(activityPlanList)) {
                activityPlanService.save(activityPlanList);
            }
            // The change log gets each activity's plans as loaded before deletion, which may be
            // null for an activity without plans.
            for (PilotActivity pilotActivity : activities) {
                pilotAllocationChangeLogService.logAllocationChangeActivity(pilotActivity,
                        activityIdToPlanMap.get(pilotActivity.getId()), ActivityAction.DELETION,
                        "Auto delete on duty closure or deletion", null);
            }
            // Notifications go out only after both saves succeeded.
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
     * Maps each tracking id to the activities whose plans are at stop sequence 0 on it, loading
     * all those activities in one query.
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
     * Each plan adds the activity its id maps to under the plan's tracking id, so an activity
     * appears once per referencing plan. The mapping comes from the caller-supplied map; no lookup
     * happens here.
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
     * Only a transition to COMPLETED acts: it asks the auto-creation service for an activity on
     * the vehicle's next hop, passing the activity's current active plans. Other new statuses only
     * log, and the plan read still happens for them.
     */
    @Override
    public void afterActivityStateChangeAsync(PilotActivity pilotActivity, ActivityStatus oldStatus,
            ActivityStatus newStatus) {
        log.info("Activity state change {} -> {}, Pilot Activity : {}", oldStatus, newStatus, pilotActivity);
        List<PilotActivityPlan> updatedPlans = activityPlanService
                .findAllActivePlanByPilotActivityId(pilotActivity.getId());
        // Only COMPLETED is handled; the switch has no default branch, so other statuses do
        // nothing.
        switch (newStatus) {
            case COMPLETED :
                autoActivityCreationOnPilotActivityEndService.createActivityForNextVehicleHop(pilotActivity,
                        updatedPlans);
                break;
        }
    }

    /**
     * Sorts the caller's list in place, ascending by expected start millis. Collections.sort is
     * stable, so activities with equal starts keep their relative order.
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
     * Active activities only, unlike getPilotActivitiesByDutyIdInIgnoreIsActive.
     */
    @Override
    public List<PilotActivity> getPilotActivitiesByDutyIdIn(List<Long> dutyIds) {
        return pilotActivityRepository.findByPilotDutyIdInAndIsActive(dutyIds, TRUE);
    }

  /**
   * Walks the plan points of each given activity in node-sequence order, skipping fuel pumps, and
   * adds one hop for each consecutive pair at different nodes. Distance uses the hop polyline's
   * metres, or a fixed fallback when there is none. Duration uses the polyline delta for the given
   * key, or, without a polyline, the later point's in time minus the earlier point's out time,
   * only when positive.
   */
  @Override
  public PilotTripMetricsDto calculatePilotMetricsFromActivityForSameVehicleWithoutChangeover(PilotActivity currActivity, Boolean durationDesired,
      Boolean distanceDesired, Map<Long, VehicleNodeTrackingDto> trackingIdToDtoMap,
      Map<PilotActivity, List<PilotActivityPlan>> relevantActivityIdToPlanMap) {

    Long drivingDurationInMillis = 0L;
    Long drivingDistanceInMetres = 0L;
    PilotActivityPlan prevPlan = null;
    PilotActivityPlan nextPlan = null;

    // prevPlan is declared outside this loop, so the last point of one activity pairs with the
    // first point of the next activity visited.
    for (Entry<PilotActivity, List<PilotActivityPlan>> entry : relevantActivityIdToPlanMap
        .entrySet()) {

      List<PilotActivityPlan> plans = entry.getValue();

      if (CollectionUtils.isEmpty(plans)) {
        continue;
      }

      // Sorts the caller's plan lists in place.
      plans.sort(Comparator.comparing(PilotActivityPlan::getNodeSequence));

      for (PilotActivityPlan p : plans) {

        // Fuel pumps neither add a hop nor become the previous point, so the hop spans across
        // them.
        if (p.getNodeType().equals(NodeType.FUEL_PUMP)) {
          continue;
        }

        nextPlan = p;

        // Consecutive points at the same node (same id and type) add nothing, which covers plans
        // of consecutive activities sharing a handover node.
        if (prevPlan != null && (!prevPlan.getNodeId().equals(nextPlan.getNodeId()) ||
            !prevPlan.getNodeType().equals(nextPlan.getNodeType()))) {
          VehicleNodeTrackingDto prevDto = trackingIdToDtoMap.get(prevPlan.getVehicleNodeTrackingId());
          VehicleNodeTrackingDto nextDto = trackingIdToDtoMap.get(nextPlan.getVehicleNodeTrackingId());
          // A pair missing either tracking dto adds nothing, but its later point still becomes the
          // previous point for the next pair.
          if (prevDto != null && nextDto != null) {

            // The polyline is looked up between the tracking nodes, not the plan nodes; the FALSE
            // argument is passed as is.
            HopPolylineDto hopPolylineDto = hopPolylineService.getHopPolyline(
                prevDto.getNode(), nextDto.getNode(), Boolean.FALSE);
            if(Boolean.TRUE.equals(distanceDesired)){
              if(hopPolylineDto != null) {
                drivingDistanceInMetres = drivingDistanceInMetres + hopPolylineDto.getDistanceInMeters();
              } else{
                // Example: two hops, one with a 120000 m polyline and one without, add up to
                // 370000 m.
                drivingDistanceInMetres = drivingDistanceInMetres + 250000L;//250km
              }
            }
            // Duration and distance are chosen independently; an unwanted metric stays 0 in the
            // result.
            if(Boolean.TRUE.equals(durationDesired)){
              if(hopPolylineDto != null) {
                drivingDurationInMillis = drivingDurationInMillis + hopPolylineDto.getDeltaMillis(
                    "TYPE_22");
              } else{
                // nextDto is non-null at this point, so the tracking's actual in time is used when
                // present, otherwise the plan's.
                DateTime endTime = (nextDto != null) ? (nextDto.getActualInTimestamp() != null) ? nextDto.getActualInTimestamp() : nextPlan.getActualInTimestamp() : nextPlan.getActualInTimestamp();
                DateTime startTime = (prevDto != null)?(prevDto.getActualOutTimestamp() != null) ? prevDto.getActualOutTimestamp() : prevPlan.getActualOutTimestamp(): prevPlan.getActualOutTimestamp();
                // Missing times, or an end not after the start, add nothing rather than a negative
                // or zero span.
                if(startTime!=null && endTime!= null && endTime.isAfter(startTime)) {
                  drivingDurationInMillis = drivingDurationInMillis + (endTime.getMillis() - startTime.getMillis());
                }
              }
            }
          }
        }
        // Updated for every non-fuel point, including ones at the same node, so the next hop
        // starts from the latest visit.
        prevPlan = nextPlan;
      }
    }
    log.info("pilotMetrics activity: {}, drivingDurationInMillis {}, drivingDistanceInMetres {}",
        currActivity, drivingDurationInMillis, drivingDistanceInMetres);

    return new PilotTripMetricsDto(drivingDurationInMillis, drivingDistanceInMetres);
  }

  /**
   * options[0] selects duration and options[1] distance; missing options default to true. Example:
   * (a, TRUE, FALSE) computes duration only. A null activity, or neither metric wanted, returns an
   * empty PilotTripMetricsDto without any lookups.
   */
  @Override
  public PilotTripMetricsDto calculatePilotMetricsFromActivityForSameVehicleWithoutChangeover(PilotActivity currActivity, Boolean... options) {
    Boolean durationDesired = true;
    Boolean distanceDesired = true;
    // Arguments past the second one are ignored.
    if(options != null && options.length > 0){
      durationDesired = options[0];
      if(options.length > 1){
        distanceDesired = options[1];
      }
    }
    // These are Boolean values unboxed for the check; both must be chosen false to skip the work.
    if(currActivity != null && (distanceDesired || durationDesired)) {
      Set<Long> trackingIdList = new HashSet<>();
      // Loads the duty's related activities and their plans, then fetches every tracking
      // referenced by those plans in one call.
      Map<PilotActivity, List<PilotActivityPlan>> relevantActivityToPlanMap = this.fetchRelevantActivityToPlanMapForMetricCalculation(currActivity);
      relevantActivityToPlanMap.forEach((x, y) -> trackingIdList.addAll(
          y.stream().map(PilotActivityPlan::getVehicleNodeTrackingId).collect(Collectors.toList())));
      // Tracking ids are gathered in a set, so a tracking shared by several plans is requested
      // once.
      List<VehicleNodeTrackingDto> trackingDtoList = vehicleTrackingTriggerService.getVehicleTrackingInfo(new ArrayList<>(trackingIdList));
      Map<Long, VehicleNodeTrackingDto> trackingIdToDtoMap = trackingDtoList.stream().collect(Collectors.toMap(VehicleNodeTrackingDto::getId, x->x));
      return calculatePilotMetricsFromActivityForSameVehicleWithoutChangeover(currActivity, durationDesired, distanceDesired, trackingIdToDtoMap, relevantActivityToPlanMap);
    } else{
      return new PilotTripMetricsDto();
    }

  }

  /**
   * Uses one polyline per activity, start node to end node, instead of one per plan hop. Without a
   * vehicle only the given activity counts; with a vehicle, every activity in the list on the same
   * vehicle, in id order. Without a polyline, the fixed distance and completion minus start are
   * added, preferring actual times over expected ones.
   */
  @Override
  public PilotTripMetricsDto calculatePilotMetricsOptimized(PilotActivity currActivity, List<PilotActivity> activities) {
    List<PilotActivity> relevantActivities;
    // The given activity is used on its own only when it has no vehicle; otherwise it counts only
    // if it appears in the list.
    if(currActivity.getVehicleNumber() == null){
      relevantActivities = Collections.singletonList(currActivity);
    }else {
      // The list is filtered by vehicle alone, so it should hold one duty's activities when a
      // per-duty figure is wanted.
      relevantActivities = activities.stream()
          .filter(x -> x.getVehicleNumber() != null && x.getVehicleNumber().equals(currActivity.getVehicleNumber()))
          .sorted(Comparator.comparing(PilotActivity::getId)).collect(Collectors.toList());
    }
    Long drivingDistance = 0L;
    Long drivingDuration = 0L;
    // Example: expected 10:00 to 12:00 with an actual start of 10:15 and no completion, and no
    // polyline, adds 105 minutes and the fixed distance.
    for(PilotActivity pilotActivity: relevantActivities){
      HopPolylineDto hopPolylineDto = hopPolylineService.getHopPolyline(
          pilotActivity.getStartNode(), pilotActivity.getEndNode(), Boolean.FALSE);
      if(hopPolylineDto!=null){
        drivingDistance = drivingDistance + hopPolylineDto.getDistanceInMeters();
        drivingDuration = drivingDuration + hopPolylineDto.getDeltaMillis("TYPE_22");
      }else{
        // Unlike the per-hop version, the time fallback here is added without checking that the
        // end is after the start.
        drivingDistance = drivingDistance + 250000L;//250km
        DateTime endTime = (pilotActivity.getActualCompletionTime() == null) ? pilotActivity.getExpectedCompletionTimestamp() : pilotActivity.getActualCompletionTime();
        DateTime startTime = (pilotActivity.getActualStartTimestamp() == null) ? pilotActivity.getExpectedStartTimestamp() : pilotActivity.getActualStartTimestamp();
        drivingDuration = drivingDuration + endTime.getMillis() - startTime.getMillis();
      }
    }
    return new PilotTripMetricsDto(drivingDuration, drivingDistance);
  }

  /**
   * A pitstop-to-pitstop activity counts alone, and only when it has plans in the input. Any other
   * activity takes every input activity of the same duty on the same vehicle, or only itself when
   * it has no vehicle or no such activity. Plans for the chosen activities come from the input
   * map.
   */
  @Override
  public Map<PilotActivity, List<PilotActivityPlan>> fetchRelevantActivityToPlanMapForMetricCalculation(
      PilotActivity queryActivity, Map<PilotActivity, List<PilotActivityPlan>> inputActivityToPlanMap) {
    Map<PilotActivity, List<PilotActivityPlan>> relevantActivityToPlanMap = new HashMap<>();
    Map<Long, List<PilotActivityPlan>> activityIdToPlanListMap = new HashMap<>();
    // The input is re-keyed by activity id, so lookups below do not depend on PilotActivity
    // equality.
    inputActivityToPlanMap.forEach((x, y) -> activityIdToPlanListMap.put(x.getId(), y));

    // Both ends must be pitstops; a pitstop-to-warehouse activity takes the vehicle-group path
    // instead.
    if(queryActivity.getStartNodeType().equals(NodeType.PITSTOP) && queryActivity.getEndNodeType().equals(NodeType.PITSTOP)) {
      List<PilotActivityPlan> currActivityPlanList = activityIdToPlanListMap.get(queryActivity.getId());
      if(!CollectionUtils.isEmpty(currActivityPlanList)) {
        relevantActivityToPlanMap.put(queryActivity, currActivityPlanList);
      }
    } else {
      // Candidates are limited to the activities present in the input map.
      List<PilotActivity> activityList = new ArrayList<>(inputActivityToPlanMap.keySet());
      List<PilotActivity> relevantActivities = findConnectedActivitiesOnSameVehicleFromPitstopToPitstop(queryActivity, activityList);
      relevantActivityToPlanMap.putAll(relevantActivities.stream().collect(Collectors.toMap(x->x, x->activityIdToPlanListMap.get(x.getId()))));
    }
    return relevantActivityToPlanMap;
  }

  /**
   * Builds the input map from the duty's active activities and all their plans, then delegates to
   * the map-based overload.
   */
  @Override
  public Map<PilotActivity, List<PilotActivityPlan>> fetchRelevantActivityToPlanMapForMetricCalculation(
      PilotActivity currActivity) {
    List<PilotActivity> activityList = getPilotActivitiesByDuty(currActivity.getPilotDutyId());
    Map<Long, PilotActivity> activityIdToActivityMap = activityList
        .stream().collect(Collectors.toMap(PilotActivity::getId, Function.identity()));
    // Plans are loaded for all of the duty's activities in one call, with FALSE passed as the
    // second argument.
    Map<Long, List<PilotActivityPlan>> activityIdToPlanListMap = activityPlanService.getActivityIdToPlanMap(activityList.stream().map(PilotActivity::getId).collect(
        Collectors.toList()), Boolean.FALSE);
    Map<PilotActivity, List<PilotActivityPlan>> retVal = new HashMap<>();
    activityIdToPlanListMap.forEach((x, y) -> retVal.put(activityIdToActivityMap.get(x), y));

    return fetchRelevantActivityToPlanMapForMetricCalculation(currActivity, retVal);
  }

  /**
   * Keeps input activities of the same duty on the same vehicle as the given one. If that yields
   * nothing, for example when the activity has no vehicle, the result is the activity alone, so it
   * is never empty.
   */
  private List<PilotActivity> findConnectedActivitiesOnSameVehicleFromPitstopToPitstop(PilotActivity currActivity, List<PilotActivity> inputActivityList) {
    List<PilotActivity> activityList = inputActivityList.stream().
        filter(x -> x.getPilotDutyId().equals(currActivity.getPilotDutyId())).collect(Collectors.toList());
    List<PilotActivity> retVal = new ArrayList<>();

    // Without a vehicle no other activity can match, so only the fallback below applies.
    if(currActivity.getVehicleNumber()!= null) {
      retVal.addAll(activityList.stream().filter(x -> currActivity.getVehicleNumber().equals(x.getVehicleNumber())).collect(Collectors.toList()));
    }
    // The fallback adds the given activity even when it is not in the input list.
    if(CollectionUtils.isEmpty(retVal)){
      retVal.add(currActivity);
    }
    return retVal;
  }

  @Override
  public List<PilotActivity> getActivityIdsWithoutProperPlan() {
    return pilotActivityRepository.findActivitiesWithoutProperPlan();
  }

  /**
   * Each input string becomes a parenthesised tuple by replacing '-' with ','. Example: "12-345"
   * becomes "(12,345)". Empty inputs return an empty list without querying, and the BigInteger ids
   * from the custom repository are converted to Long.
   */
  @Override
  public List<Long> getPilotIdsWithActivityStatusInAndPilotIdAndDutyIdInAndStartNodeId(List<String> pilotToLastDutyIds,
      List<ActivityStatus> activityStatusList, Long hubId) {
    if (CollectionUtils.isEmpty(pilotToLastDutyIds) || CollectionUtils.isEmpty(activityStatusList))
      return new ArrayList<>();
    // Every '-' in a string is replaced, so a string with more parts yields a longer tuple.
    List<String> pilotIdToLatestDutyId = pilotToLastDutyIds.stream().map(x-> "(" + x.replace('-',',') + ")").collect(Collectors.toList());
    // Statuses go in as enum names, since this custom query takes strings.
    return ListConversionUtils.convertBigIntegerToLong(pilotActivityCustomRepository
        .findByPilotIdAndDutyIdInAndActivityStatusInAndStartNodeId(
            pilotIdToLatestDutyId,
            activityStatusList.stream().map(Enum::name).collect(Collectors.toList()),
            hubId));
  }
  
  /**
   * When several active activities start at the node, the most recently created one is returned.
   */
  @Override
  public PilotActivity getActivityByDutyIdAndStartNode(Long dutyId, NodeDto startNode) {
    return pilotActivityRepository
        .findTopByPilotDutyIdAndStartNodeIdAndStartNodeTypeAndIsActiveIsTrueOrderByCreatedTimestampDesc(
            dutyId, startNode.getNodeId(), startNode.getNodeType());
  }

  /**
   * Prefers the active activity with the earliest actual start; if none has started, falls back to
   * a query ordered by actual start that does not require the start to be set.
   */
  @Override
  public PilotActivity getFirstActivity(Long dutyId) {
    PilotActivity firstActivity = pilotActivityRepository
        .findTop1ByPilotDutyIdAndIsActiveTrueAndActualStartTimestampIsNotNullOrderByActualStartTimestampAsc(dutyId);
    // The fallback only runs when no activity of the duty has an actual start.
    if (null == firstActivity) {
      firstActivity = pilotActivityRepository.findTop1ByPilotDutyIdAndIsActiveTrueOrderByActualStartTimestampAsc(dutyId);
    }
    return firstActivity;
  }

  /**
   * An empty duty list returns an empty list; the status string goes to the repository unchanged.
   */
  @Override
  public List<PilotActivity> getLatestPilotActivityForDutiesAndStatus(List<Long> dutyIds, String status) {
    log.info("DutyId is "+dutyIds.toString());
    log.info(status);
    if(CollectionUtils.isEmpty(dutyIds)){
      return new ArrayList<>();
    }
    else{
      return pilotActivityRepository.getLatestPilotActivityForDutiesAndStatus(dutyIds,status);
    }
  }

  /**
   * Maps each vehicle number to the pilot of a driving active activity whose plan sits at stop
   * sequence 0 of one of the given trackings. When two such activities share a vehicle, the first
   * one met wins, through the merge function.
   */
  @Override
  public VehiclePilotMappingDto getVehicleToPilotMap(List<Long> vehicleNodeTrackingIdList) {
    List<PilotActivityPlan> activityPlanList =
        activityPlanService.getActivityPlansForTrackingIdListAndStopSeq0(vehicleNodeTrackingIdList);
    List<Long> activityIdList =
        activityPlanList.stream().map(PilotActivityPlan::getPilotActivityId).collect(Collectors.toList());
    List<PilotActivity> activityList =
        pilotActivityRepository.findByIdInAndDrivingPilotIsTrueAndIsActiveIsTrue(activityIdList);
    // Without the merge function, two driving activities on one vehicle would make toMap throw;
    // the (s1, s2) -> s1 merge keeps the first.
    Map<String, Long> vehicleToPilotMap = activityList.stream()
        .collect(Collectors.toMap(PilotActivity::getVehicleNumber, PilotActivity::getPilotId, (s1, s2) -> s1));

    return new VehiclePilotMappingDto(vehicleToPilotMap);
  }

  /**
   * Returns the first completed active activity of the duty whose actual start, or expected start
   * when it never started, is strictly after the given time. Repository order decides which one is
   * first; none gives null.
   */
  @Override
  public PilotActivity getActivityOfDutyStartedAfterTime(Long dutyId, DateTime startTime) {
    List<PilotActivity> completedActivities = pilotActivityRepository
        .findByPilotDutyIdAndActivityStatusAndIsActiveIsTrue(dutyId, ActivityStatus.COMPLETED);
    if(!CollectionUtils.isEmpty(completedActivities)){
      // Mixing actual and expected starts lets activities completed without a recorded start still
      // take part.
      return completedActivities.stream().filter(x->(x.getActualStartTimestamp()!=null)?x.getActualStartTimestamp().isAfter(startTime):x.getExpectedStartTimestamp().isAfter(startTime)).findFirst().orElse(null);
    }
    return null;
  }

  /**
   * Status and node type go in as strings; only the latest activity per duty is expected back from
   * this repository query.
   */
  @Override
  public List<PilotActivity> getLatestPilotActivityForDutiesAndActivityStatusAndEndingAtNodeTypeNotIn(
      List<Long> dutyIds, ActivityStatus activityStatus,
      NodeType endNodeType) {
    return pilotActivityRepository.getLatestPilotActivityForDutiesAndActivityStatusAndEndNodeTypeNotIn(
        dutyIds, activityStatus.toString(), endNodeType.toString());
  }

  /**
   * The repository count is a BigInteger; signum() > 0 means at least one planned or in-progress
   * active activity on the vehicle.
   */
  @Override
  public boolean isPilotActivityInProgressOrPlannedForVehicleNumber(Long pilotId, String vehicleNumber) {
    return pilotActivityRepository.countByActivityStatusInAndVehicleNumberAndPilotIdAndIsActiveTrue(
        Arrays.asList(ActivityStatus.IN_PROGRESS, ActivityStatus.PLANNED), vehicleNumber, pilotId).signum() > 0;
  }

  // Returns true when the cached pilot state places the pilot at a node other than the given one
  private Boolean checkAppropriatePilotState(Long pilotId, Long nodeId, NodeType nodeType) {
    // Only WAITING_AT_NODE and RUNNING with a known current node can block. A missing cache entry,
    // state or node gives false, so extension may proceed. Example: the pilot waits at warehouse
    // W2 while the activity ends at W1, so the result is true.
    PilotCacheObject pilotStates = pilotPoolCacheService.get(pilotId, true);
    if (pilotStates != null && pilotStates.getPilotState() != null
        && pilotStates.getCurrentNodeDto() != null && pilotStates.getCurrentNodeDto().getNodeType() != null
        && (pilotStates.getPilotState() == PilotState.WAITING_AT_NODE || pilotStates.getPilotState() == PilotState.RUNNING)
        && (!pilotStates.getCurrentNodeDto().getNodeId().equals(nodeId) || pilotStates.getCurrentNodeDto().getNodeType() != nodeType)) {
      log.info("Not extending activity. Pilot {} state {} next available node {}:{}", pilotId, pilotStates.getPilotState(),
          pilotStates.getCurrentNodeDto().getNodeId(), pilotStates.getCurrentNodeDto().getNodeType());
      return true;
    }
    return false;
  }

  /**
   * An activity is eligible unless the duty already has a planned or in-progress activity starting
   * at its end node, or the pilot cache shows the pilot waiting or running at another node.
   * Example: an activity ending at warehouse W, with a planned activity from W already on the
   * duty, is not eligible.
   */
  private Boolean isEligibleForExtension(PilotActivity activity) {
    // The end node is passed as the start node to look for, so an existing onward activity from
    // that node blocks creating another.
    if (checkMultipleActivitiesFromHubForAPilot(activity.getPilotDutyId(),
        new NodeDto(activity.getEndNodeId(), activity.getEndNodeType()), activity.getPilotId())
        != -1) {
      log.info(
          "Pilot Activity {} not extended because of duplicate activity from the same node {}:{}",
          activity.getId(), activity.getEndNodeId(), activity.getEndNodeType());
      return false;
    }
    // Compared with Boolean.TRUE so that a null result would also count as consistent.
    if (Boolean.TRUE.equals(
        checkAppropriatePilotState(activity.getPilotId(), activity.getEndNodeId(), activity.getEndNodeType()))) {
      log.info("Pilot Activity {} not extended because of inconsistent pilot state", activity.getId());
      return false;
    }
    return true;
  }

  /**
   * Takes the pilots the cache reports waiting at client warehouses and tries to extend the last
   * completed activity of each one's in-progress duty. It returns the number extended.
   */
  @Override
  public int extendPilotActivities() {
    List<PilotCacheObject> pilots = pilotPoolCacheService.getPilotsAtNodeTypeWithStatePredicate(NodeType.CLIENT_WAREHOUSE,
        PilotState.WAITING_AT_NODE);
    List<Long> pilotIds = pilots.stream().map(PilotCacheObject::getPilotId).collect(Collectors.toList());
    return extendPilotActivities(pilotIds);
  }

  /**
   * Runs over the primary pilots in the cache; an empty cache returns 0 without querying duties.
   */
  @Override
  public int autoBeatExtendForVendorPilots() {
    Map<Long, PilotCacheObject> pilotCacheObjectMap = pilotPoolCacheService.get();
    if (CollectionUtils.isEmpty(pilotCacheObjectMap)) {
      log.info("pilot cache object map is empty");
      return 0;
    }
    // Only primary pilots take part; other cached pilots are ignored.
    List<PilotCacheObject> primaryPilots = pilotCacheObjectMap.values().stream().filter(PilotCacheObject::getIsPrimary).collect(
        Collectors.toList());
    return autoBeatExtendForVendorPilots(primaryPilots);
  }

  /**
   * Looks up each pilot's latest in-progress duty and extends through the Spring bean, so the
   * per-duty lock applies. An exception from one duty propagates to the caller and ends the run; a
   * false result only leaves the count unchanged.
   */
  private int autoBeatExtendForVendorPilots(List<PilotCacheObject> pilotCacheObjects) {
    List<Long> pilotIds = pilotCacheObjects.stream().map(PilotCacheObject::getPilotId).collect(Collectors.toList());
    List<PilotDuty> ongoingPilotDuties = dutyService.getLatestDutyForPilotIdsAndDutyStates(pilotIds,
        Collections.singletonList(PilotDutyState.IN_PROGRESS));
    List<Long> pilotDutyIds = ongoingPilotDuties.stream().map(PilotDuty::getId).collect(Collectors.toList());
    int updates = 0;
    for (Long pilotDutyId : pilotDutyIds) {
      // getSpringProxy() is called per duty so that the @Locks annotation on
      // autoBeatExtendForPilotDuty is honoured.
      if (getSpringProxy().autoBeatExtendForPilotDuty(pilotDutyId)) {
        updates++;
      }
    }
    return updates;
  }

  /**
   * Locked per duty id with a 100 second timeout, so concurrent runs cannot extend the same duty
   * twice at once. Only the duty's in-progress activity is considered; without one it returns
   * false.
   */
  @Override
  @Locks({@Lock(ns = LockNamespace.AUTO_BEAT_EXTEND, key = "#{#args[0]}", timeoutInSeconds = 100L)})
  public Boolean autoBeatExtendForPilotDuty(Long pilotDutyId) {
    PilotActivity inProgressPilotActivity = pilotActivityRepository.findTopByPilotDutyIdAndActivityStatusAndIsActiveIsTrue(pilotDutyId, ActivityStatus.IN_PROGRESS);
    if(inProgressPilotActivity == null) {
      log.info("No in-progress pilotActivity for pilotDutyId {}", pilotDutyId);
      return false;
    }
    // The in-progress activity is extended, unlike extendPilotActivities, which works from the
    // last completed one.
    return checkEligibilityAndExtendPilotActivity(inProgressPilotActivity);
  }

  /**
   * Checks eligibility first, then loads the activity's active plans and hands them to the
   * beat-extension creator; an ineligible activity returns FALSE without loading plans.
   */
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

  /**
   * Uses the beat-extension creator, not the next-hop creator used after completion.
   */
  private Boolean beatExtendPilotActivity(PilotActivity pilotActivity, List<PilotActivityPlan> updatedPlans) {
    return autoActivityCreationOnPilotActivityEndService.createBeatExtendActivityForNextVehicleHop(pilotActivity,
            updatedPlans);
  }

  /**
   * Only the latest duty of each pilot, and only when it is IN_PROGRESS, takes part.
   */
  @Override
  public int extendPilotActivities(List<Long> pilotIds) {
    List<PilotDuty> pilotDuties =
        dutyService.getLatestDutyForPilotIdsAndDutyStates(pilotIds, Collections.singletonList(PilotDutyState.IN_PROGRESS));
    List<Long> dutyIds = pilotDuties.stream().map(PilotDuty::getId).collect(Collectors.toList());
    return extendPilotActivitiesForDutyIds(dutyIds);
  }

  /**
   * Shared by auto check-in and check-out: takes the primary pilots from the cache, then their
   * latest in-progress duties. No primary pilots gives an empty list without a duty query.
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

    // A pilot whose latest duty is not in progress is left out here.
    return dutyService.getLatestDutyForPilotIdsAndDutyStates(pilotIds, Collections.singletonList(PilotDutyState.IN_PROGRESS));
  }

  /**
   * Returns how many pilots' activities were completed by check-in; an empty duty list returns 0
   * early.
   */
  @Override
  public int autoCheckInPrimaryPilotOnNode() {
    int updates = 0;
    List<PilotDuty> pilotDuties = getAllRunningPilotDuties();
    if (CollectionUtils.isEmpty(pilotDuties)) {
      log.info("No running pilots for auto checkin");
      return updates;
    }
    for (PilotDuty pilotDuty : pilotDuties) {
      // Each pilot is checked in through the proxy, under its lock. Failures are logged per
      // pilot so one pilot cannot stop the others. Only check-ins that completed the activity are
      // counted.
      try {
        if (applicationContext.getBean(getClass()).autoCheckInPrimaryPilotOnNode(pilotDuty)) {
          updates++;
        }
      } catch (Exception ex) {
        log.error("Error occurred while marking auto checkin for pilotId {} and exception is ", pilotDuty.getPilotId(), ex);
      }
    }
    return updates;
  }

  /**
   * Returns how many pilots' planned activities were started by check-out; an empty duty list
   * returns 0 early.
   */
  @Override
  public int autoCheckoutPrimaryPilotFromNode() {

    int updates = 0;
    List<PilotDuty> pilotDuties = getAllRunningPilotDuties();

    if (CollectionUtils.isEmpty(pilotDuties)) {
      log.info("No primary pilot has active duty");
      return updates;
    }

    for (PilotDuty pilotDuty : pilotDuties) {
      // Each pilot is checked out through the proxy, under its lock and in its own transaction.
      // Exceptions are caught per pilot here, so the remaining pilots are still processed.
      try {
        if (applicationContext.getBean(getClass()).autoCheckoutPrimaryPilotFromNode(pilotDuty)) {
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

    // Starts the pilot's latest planned activity by expected start only when all of these hold: it
    // starts at a pitstop, the duty's previous activity is completed with a manual completion
    // time, it has active plans, and neither the pilot nor the vehicle is inside the pitstop
    // geofence. The start is stamped now with source PSE, and the result is whatever
    // autoActivityStart returns.
    PilotActivity pilotActivity = getLatestActivityByPilotIdAndStatus(pilotDuty.getPilotId(),
            PLANNED);

    // if there is no planned activity starting at a pitstop then we will skip that pilot
    if (pilotActivity == null || !PITSTOP.equals(pilotActivity.getStartNodeType())) {
      log.info("No pilot activity eligible for auto checkout");
      return FALSE;
    }

    // The repository returns the id as a BigInteger; null means the duty has no earlier active
    // activity, and the pilot is then skipped.
    BigInteger lastActivityId = pilotActivityRepository
        .findPreviousLatestActiveActivityId(pilotActivity.getId(), pilotActivity.getPilotDutyId());
    PilotActivity previousLatestActivity = lastActivityId == null ? null
        : pilotActivityRepository.findByIdAndIsActiveIsTrue(lastActivityId.longValue());

    // the previous activity should be completed manually
    if (previousLatestActivity == null || !ActivityStatus.COMPLETED.equals(previousLatestActivity.getActivityStatus())
        || previousLatestActivity.getManualCompletionTimestamp() == null) {
      // A previous activity completed only automatically does not allow auto check-out.
      return FALSE;
    }
    List<PilotActivityPlan> pilotActivityPlan = activityPlanService.findAllActivePlanByPilotActivityId(pilotActivity.getId());

    // An activity without active plans is skipped.
    if (CollectionUtils.isEmpty(pilotActivityPlan)) {
      return FALSE;
    }

    // if pilot has reached at pitstop then don't mark activity in-progress for him and we will
    // check pilot location and vehicle location. if any of one lat/long is available
    // we will check whether that position is inside pitstop geo fence or not.
    boolean isPilotAtPitstop = isPilotReachedAtPitstop(pilotActivity.getPilotId(),
        pilotActivity.getStartNodeId(), pilotActivity.getStartNodeType(), pilotActivity.getVehicleNumber());
    // A pilot or vehicle still at the pitstop means the pilot has not left, so nothing changes.
    if (isPilotAtPitstop) {
      return FALSE;
    }

    log.info("pilot has left the pitstop marking activity as in-progress for pilotId {}", pilotActivity.getPilotId());
    // The start time is now, not the moment the pilot actually left the geofence.
    return dutyAutoActionService.autoActivityStart(pilotActivity, DateTime.now(), HistoryTriggerSource.PSE);
  }

  /**
   * Under a lock per pilot, ends the pilot's latest in-progress activity that ends at a pitstop,
   * once the pilot or vehicle is inside that pitstop's geofence. The end is sent as ACTIVITY_END
   * through the duty action service with source PSE and the system user. It returns true only when
   * a fresh read shows the activity COMPLETED.
   */
  @Locks(value = @Lock(ns = LockNamespace.PILOT_AUTO_CHECK_IN,
      key = "#{#args[0].pilotId}"))
  public boolean autoCheckInPrimaryPilotOnNode(PilotDuty pilotDuty) throws InvalidActionException {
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
      PilotActivityPlan plan =
          activityPlanService.getMaxSequencePlanForActivityId(pilotActivity.getId());
      // Going through the duty action service gives the end the same validation and side effects
      // as other system actions.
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
      // The activity is re-read from the repository so the result reflects what the end action
      // saved, not the local object.
      return ActivityStatus.COMPLETED.equals(getById(pilotActivity.getId()).getActivityStatus());
    }
    return FALSE;
  }

  /**
   * Pilot location is checked first against the configured radius; the vehicle check runs only if
   * that fails, so either source is enough. The vehicle check is called without the radius.
   */
  private boolean isPilotReachedAtPitstop(Long pilotId, Long nodeId, NodeType nodeType, String vehicleNumber) {

    // The radius is read from a property on each call, with a constant default.
    Double autoCheckInGeoFenceRadius = primePropertyService.getValueOrDefault(
            PrimePropertyName.AUTO_CHECK_IN_GEO_FENCE_RADIUS, Constants.AUTO_CHECK_IN_GEO_FENCE_RADIUS_IN_KM, Double.class);

    boolean pilotAtPitstop = chronosService.isPilotAtPitstop(pilotId, nodeId, nodeType,
      autoCheckInGeoFenceRadius);

    if (pilotAtPitstop) {
      return true;
    }

    // A null vehicle number is passed on as is for activities without a vehicle.
    return chronosService.isVehicleNearPitstop(vehicleNumber, nodeId, nodeType);
  }

  /**
   * Sets the system user on the current UserContext, then takes each duty's latest completed
   * activity not ending at a pitstop, checks eligibility and asks for an activity on the vehicle's
   * next hop. Failures are logged per activity, and it returns the number extended.
   */
  private int extendPilotActivitiesForDutyIds(List<Long> dutyIds) {
    // The context stays set to the system user for the rest of the calling thread's work.
    UserContext.setSystemUser();
    List<PilotActivity> lastActivities = new ArrayList<>();
    // An empty duty list skips the query and returns 0.
    if (!CollectionUtils.isEmpty(dutyIds)) {
      lastActivities = getLatestPilotActivityForDutiesAndActivityStatusAndEndingAtNodeTypeNotIn(
              dutyIds, COMPLETED, PITSTOP);
    }
    int updates = 0;
    for (PilotActivity activity : lastActivities) {
      try {
        log.info("Trying to extend pilot activity : {}", activity.getId());
        if (FALSE.equals(isEligibleForExtension(activity))) {
          continue;
        }

        List<PilotActivityPlan> updatedPlans =
                activityPlanService.findAllActivePlanByPilotActivityId(activity.getId());
        // Uses the next-hop creator, the same one afterActivityStateChangeAsync uses on
        // completion.
        Boolean isActivityExtended = autoActivityCreationOnPilotActivityEndService
          .createActivityForNextVehicleHop(activity, updatedPlans);
        if (TRUE.equals(isActivityExtended)) {
          log.info("Extended pilot activity: {} for pilot : {}", activity.getId(), activity.getPilotId());
          updates++;
        }
      } catch (Exception e) {
        // One activity's failure is logged and the loop goes on to the next.
        log.error("Exception while extending pilot activity: {}", activity.getId(), e);
      }
    }
    return updates;
  }

  /**
   * Considers only plans at stop sequence 0 on the tracking, meaning activities that leave from
   * it.
   */
  @Override
  public PilotActivity getPrimaryActivityOnVnt(Long vntId) {
    List<PilotActivityPlan> planList = activityPlanService.getActivityPlansForTrackingIdAndStopSeq0(vntId);
    return getPrimaryOutgoingActivity(planList);
  }

  /**
   * Considers all active plans on the tracking, so activities passing through a client warehouse
   * also count.
   */
  private PilotActivity getPrimaryActivityAtCwh(Long vntId) {
    List<PilotActivityPlan> planList = activityPlanService.findAllActivePlanByVnt(vntId);
    return getPrimaryOutgoingActivity(planList);
  }

  /**
   * Collects activity ids from the plans up to and including the first PRIMARY one, together with
   * any DOUBLE_DRIVER plans before it. It returns the first of those activities whose drivingPilot
   * is TRUE, or null. Example: plans [DOUBLE_DRIVER a, PRIMARY b, DOUBLE_DRIVER c] check a and b
   * only.
   */
  private PilotActivity getPrimaryOutgoingActivity(List<PilotActivityPlan> planList) {
    List<Long> pilotActivityIds = new ArrayList<>();
    // Plan order decides which DOUBLE_DRIVER plans are collected, since the loop stops at the
    // first PRIMARY.
    for (PilotActivityPlan pap : planList) {
      if(pap.getPilotRole()==PilotRole.PRIMARY) {
        pilotActivityIds.add(pap.getPilotActivityId());
        break;
      }
      if (pap.getPilotRole() == PilotRole.DOUBLE_DRIVER) {
        pilotActivityIds.add(pap.getPilotActivityId());
      }
    }
    // The order of activities in getByIdList's result decides the winner when several are driving.
    List<PilotActivity> activities = getByIdList(pilotActivityIds);
    for(PilotActivity a: activities){
      if(a.getDrivingPilot()!=null && a.getDrivingPilot() == TRUE){
        log.info("Primary activity on vnt {}", a.getId());
        return a;
      }
    }
    return null;
  }

  /**
   * Only client warehouse and pitstop node types are resolved; any other type, or no driving
   * activity, returns null.
   */
  @Override
  public User getPrimaryPilotOnVnt(Long vntId, NodeType nodeType) {

    PilotActivity pilotActivity = null;
    // Warehouses look at all plans on the tracking; pitstops only at plans leaving from it.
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
    // hasAssets is evaluated as the system user, and any status other than NO_ASSETS freezes. The
    // checks short-circuit in order: deletability, then assets, then start time.
    Boolean isFrozen = FALSE;
    if (!activityDeletionService.canActivityBeDeleted(pilotActivity, false) ||
            !vehicleAssetHandoverService.hasAssets(pilotActivity, pilotActivityPlanList, Constants.SYSTEM_USER)
                    .equals(ActivityAssetStatus.NO_ASSETS) ||
            isActivityStartingRecently(pilotActivity)) {
      isFrozen = TRUE;
    }
    return isFrozen;
  }

  /**
   * True when the expected start minus now is at most this activity's freeze delta, which includes
   * starts already in the past. With a delta of 30 minutes, a start in 20 minutes is frozen and
   * one in 45 is not. No expected start gives false.
   */
  @Override
  public boolean isActivityStartingRecently(PilotActivity pilotActivity) {
    if(pilotActivity.getExpectedStartTimestamp() == null) return false;
    // The difference is negative for overdue activities, so they always count as starting
    // recently.
    return pilotActivity.getExpectedStartTimestamp().getMillis()
            - DateTime.now().getMillis()
            <= PilotAllocationConstant.matchingFreeezeDeltaForActivity(pilotActivity);
  }

  /**
   * Groups active activities by duty. An empty or null id collection returns an empty map, and
   * duties without active activities have no key.
   */
  @Override
  public Map<Long, List<PilotActivity>> getDutyIdToActivityListMap(
      Collection<Long> dutyIds) {
    Map<Long, List<PilotActivity>> retVal = new HashMap<>();
    if (!CollectionUtils.isEmpty(dutyIds)) {
      List<PilotActivity> activityList = getPilotActivitiesByDutyIdIn(new ArrayList<>(dutyIds));
      retVal = activityList.stream()
              .collect(Collectors.groupingBy(PilotActivity::getPilotDutyId));
    }
    return retVal;

  }

  /**
   * Returns the activity linking this pilot to the tracking as the repository query defines it;
   * null when there is none.
   */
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


  /**
   * Active activities only, unordered beyond repository order.
   */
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
   * The latest by expected start among the pilot's active activities in that status.
   */
  @Override
  public PilotActivity getLatestActivityByPilotIdAndStatus(
          Long pilotId, ActivityStatus status) {
    return pilotActivityRepository
            .findTopByPilotIdAndActivityStatusAndIsActiveTrueOrderByExpectedStartTimestampDesc(
                    pilotId, status);
  }

  /**
   * Sorted in place by actual completion, earliest first.
   */
  @Override
  public List<PilotActivity> getActivityByPilotTripId(Long pilotTripId) {
    List<PilotActivity> activities =
        pilotActivityRepository.findByPilotTripIdAndIsActiveTrue(pilotTripId);
    activities.sort(Comparator.comparing(PilotActivity::getActualCompletionTime));
    return activities;
  }

  /**
   * Re-keys the plan map from activity id to the activity object, using this duty set's active
   * activities.
   */
  @Override
  public Map<PilotActivity, List<PilotActivityPlan>> getActivityToPlanMap(List<Long> dutyIds) {
    List<PilotActivity> activities = getPilotActivitiesByDutyIdIn(dutyIds);
    Map<Long, List<PilotActivityPlan>> activityIdToPlanMapByActivities = activityPlanService
            .getActivityIdToPlanMapByActivities(activities);
    Map<Long, PilotActivity> activityMap = activities.stream()
        .collect(Collectors.toMap(PilotActivity::getId, Function.identity()));
    // Only activities that have plans appear as keys.
    return activityIdToPlanMapByActivities.entrySet().stream()
        .collect(Collectors.toMap(es -> activityMap.get(es.getKey()), Map.Entry::getValue));
  }

  /**
   * Returns only the ids of active activities completed in the window; the order follows the
   * repository.
   */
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

  /**
   * Groups active activities by pilot trip id for the given trips.
   */
  @Override
  public Map<Long, List<PilotActivity>> activitiesWithGivenTripIds(List<Long> tripIds) {
    List<PilotActivity> pilotActivities =
        pilotActivityRepository.findByIsActiveTrueAndPilotTripIdIn(tripIds);
    return pilotActivities.stream().collect(groupingBy(PilotActivity::getPilotTripId));
  }

  /**
   * Groups activities completed in the window by pilot, using the same query as
   * activityIdsTakenByPilotsOnThatDate.
   */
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

  /**
   * Includes inactive activities, unlike getDutyIdToActivityListMap.
   */
  @Override
  public Map<Long, List<PilotActivity>> getActivitiesForDutyIdsIn(List<Long> pilotDutyIds) {
    return pilotActivityRepository.findByPilotDutyIdIn(pilotDutyIds)
            .stream().collect(groupingBy(PilotActivity::getPilotDutyId));

  }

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

        // Works on the latest planned or in-progress duty of every pilot-role user. Planned
        // activities are matched to their start plan's tracking; planned and in-progress ones to
        // their end plan's tracking. All trackings are fetched in one call, together with
        // overrides and handovers. Values change only when off by more than 300000 ms, and each
        // update saves, refreshes the cache and notifies the app.
        log.info("ETA update scheduler");
        // The vehicle-triggered auto start below only runs when this property is on; it defaults
        // to false.
        boolean enableTripStartFromVehicleTrigger =
                primePropertyService.getBoolean(PrimePropertyName.ENABLE_PILOT_TRIP_START_FROM_VEHICLE_GPS, false);

        log.info("getAllTrackingIdsOfInterest Scheduler is starting !!");
        // Every user with the pilot role is loaded, and duties are then narrowed to each pilot's
        // latest planned or in-progress one.
        List<User> pilots = userService.findByRole(UserRole.PILOT.getValue());
        List<Long> pilotIds = pilots.stream().map(User::getId).collect(Collectors.toList());
        List<PilotDuty> dutyList = dutyService
                .getLatestDutyForPilotIdsAndDutyStates(pilotIds, Arrays.asList(PilotDutyState.PLANNED, PilotDutyState.IN_PROGRESS));
        //Create a pilotDuty Id to pilotDuty Map
        final Map<Long, PilotDuty> pilotDutyIdToDutyMap = dutyList.stream()
                .collect(Collectors.toMap(PilotDuty::getId, Function.identity()));
        List<Long> dutyIds = dutyList.stream().map(PilotDuty::getId).collect(Collectors.toList());
        // pilotActivities holds only the PLANNED activities; the in-progress ones are loaded
        // separately below.
        List<PilotActivity> pilotActivities =
                getPilotActivitiesByStatusAndDutyIdIn(Collections.singletonList(ActivityStatus.PLANNED), dutyIds);
        List<Long> plannedActivityIds = pilotActivities.stream().map(PilotActivity::getId).collect(Collectors.toList());
        List<PilotActivity> inProgressActivities =
                getPilotActivitiesByStatusAndDutyIdIn(Collections.singletonList(ActivityStatus.IN_PROGRESS), dutyIds);
        List<Long> inProgressActivityIds =
                inProgressActivities.stream().map(PilotActivity::getId).collect(Collectors.toList());
        // End trackings are resolved for both groups, so planned activities can also take their
        // end from a tracking ETA.
        List<Long> combinedActivityIdsForEndEta = new ArrayList<>();
        combinedActivityIdsForEndEta.addAll(inProgressActivityIds);
        combinedActivityIdsForEndEta.addAll(plannedActivityIds);

        // Start plans are resolved for planned activities only, since in-progress ones have
        // already started.
        List<PilotActivityPlan> pilotActivityStartPlanList =
                activityPlanService.getStartTrackingIdsForActivityIds(plannedActivityIds);
        List<PilotActivityPlan> pilotActivityEndPlanList =
                activityPlanService.getEndTrackingIdsForActivityIds(combinedActivityIdsForEndEta);

        // If several plans map to one activity, the last one seen wins in these maps.
        Map<Long, Long> activityStartIdToTrackingListMap = new HashMap<>();
        pilotActivityStartPlanList.forEach(pilotActivityPlan -> {
            if (pilotActivityPlan.getPilotActivityId() != null && pilotActivityPlan.getVehicleNodeTrackingId() != null) {
                activityStartIdToTrackingListMap.put(pilotActivityPlan.getPilotActivityId(),
                        pilotActivityPlan.getVehicleNodeTrackingId());
            }
        });

        // The role map is filled alongside the end map.
        Map<Long, Long> activityEndIdToTrackingListMap = new HashMap<>();
        Map<Long, PilotRole> activityEndIdToPilotRoleMap = new HashMap<>();
        pilotActivityEndPlanList.forEach(pilotActivityPlan -> {
            if (pilotActivityPlan.getPilotActivityId() != null && pilotActivityPlan.getVehicleNodeTrackingId() != null) {
                activityEndIdToTrackingListMap.put(pilotActivityPlan.getPilotActivityId(),
                        pilotActivityPlan.getVehicleNodeTrackingId());
                activityEndIdToPilotRoleMap.put(pilotActivityPlan.getPilotActivityId(), pilotActivityPlan.getPilotRole());
            }
        });

        // Start and end tracking ids are combined so one tracking call serves both passes.
        List<Long> trackingIds = new ArrayList<>(activityStartIdToTrackingListMap.values());
        trackingIds.addAll(activityEndIdToTrackingListMap.values());
        List<Long> trackingIdsUnique = new ArrayList<>(trackingIds);
        //Pull VehicleNodeTrackingDto list for all required trackingIds and create a map
        List<VehicleNodeTrackingDto> vehicleNodeTrackingDtoList =
                vehicleTrackingTriggerService.getVehicleTrackingInfo(trackingIdsUnique);
        // Tracking dtos are keyed by id for the per-activity lookups below.
        Map<Long, VehicleNodeTrackingDto> vehicleNodeTrackingDtoMap =
                vehicleNodeTrackingDtoList.stream()
                        .collect(Collectors.toMap(VehicleNodeTrackingDto::getId, Function.identity()));
        // Overrides and handovers are fetched in bulk here only to be passed to the pitstop
        // penalty check.
        Map<Long, List<VehicleNodeTrackingOverrides>> vntIdToVntOverridesMap =
                vehicleTrackingTriggerService.getOverrideTypesForVntId(trackingIds);
        Map<Long, List<VehicleAssetHandover>> vntIdToHandoversMap =
                vehicleAssetHandoverService.getVntIdToHandoversMap(trackingIds);
        // Plans are loaded for planned activities only, for the penalty check.
        Map<Long, List<PilotActivityPlan>> activityIdToActivityPlansMap = activityPlanService
                .activityPlansWithGivenActivityIds(
                        pilotActivities.stream().map(PilotActivity::getId).collect(Collectors.toList()));
        // Planned activities start ETA update
        pilotActivities.forEach(x -> {
            try {
                VehicleNodeTrackingDto tmpDto =
                        vehicleNodeTrackingDtoMap.get(activityStartIdToTrackingListMap.get(x.getId()));
                // An activity whose start tracking is unknown is skipped entirely, including the
                // auto start and penalty checks.
                if (tmpDto == null) {
                    return;
                }
                // The start comes from the tracking's ETD, or its ETA when there is no ETD; with
                // neither, the activity is skipped.
                DateTime newEtd = tmpDto.getEtd();
                if (newEtd == null) {
                    newEtd = tmpDto.getEta();
                    if (newEtd == null) {
                        return;
                    }
                }

                // Keeps the activity's length: the new end equals the new start plus the old
                // start-to-completion period. Example: 10:00 to 13:00 shifted to an ETD of 11:00
                // gives 14:00, unless an end tracking exists.
                Period originalPeriod = new Period(x.getExpectedStartTimestamp(), x.getExpectedCompletionTimestamp());

                DateTime newEndEta = newEtd.plus(originalPeriod.toPeriod());
                // When the activity has an end tracking, that tracking's ETA replaces the derived
                // end.
                if (activityEndIdToTrackingListMap.get(x.getId()) != null) {
                    newEndEta = vehicleNodeTrackingDtoMap.get(activityEndIdToTrackingListMap.get(x.getId())).getEta();
                }

                boolean isUpdated = false;

                // Activities not flagged as ETD-from-current-time take the new start when none was
                // set or it differs by more than the threshold. Flagged ones move only to a start
                // later than their start at creation, and may then also take the new end. Example:
                // a stored start of 10:00 ignores an ETD of 10:04 but takes 10:06.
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

                // For unflagged activities, the end is replaced when missing or off by more than
                // the threshold, independently of the start.
                if (newEndEta != null && !x.getIsETDCalculatedFromCurrentTime() && (
                        (x.getExpectedCompletionTimestamp() == null) || (x.getExpectedCompletionTimestamp() != null
                                && (Math.abs(x.getExpectedCompletionTimestamp().getMillis() - newEndEta
                                .getMillis()) > UPDATE_ETA_WHEN_DIFFERENCE_MORE_THAN)))) {
                    x.setExpectedCompletionTimestamp(newEndEta);
                    isUpdated = true;
                }
                // One save, cache refresh and notification per activity, even when both start and
                // end changed.
                if (isUpdated) {
                    saveOptimistic(x);
                    pilotPoolCacheService.update(x.getPilotId());
                    // The duty is refreshed from the changed activity, with a null second
                    // argument.
                    dutyService.updatePilotDutyOnActivityDelete(x, null);
                    asyncLazyService
                            .notify(x, PilotAppNotificationType.PILOT_ACTIVITY_UPDATE,
                                    PilotAppNotificationType.UpdateType.START_TIME, HistoryTriggerSource.PSE);
                    totalEtaUpdates[0]++;
                    log.info("update start ETA for activity id : {}", x.getId().toString());
                    log.info("with VehicleNodeTrackingId {}", tmpDto.getId().toString());

                }

                // An actual out time on the start tracking means the vehicle has left. With the
                // property on, and either the start node listed in HUBS_FOR_V2 or auto allocation
                // not running, the activity is auto-started at that out time with source VEHICLE.
                // Otherwise, at a pitstop with a GPS in time, pitstop delay actions are evaluated.
                DateTime actualStartTimestamp = tmpDto.getActualOutTimestamp();
                if (actualStartTimestamp != null) {
                    // The AUTO_ALLOCATION_RUNNING property is read per activity, inside the loop.
                    if (enableTripStartFromVehicleTrigger &&
                            (((List<NodeDto>) AllocationEnums.HUBS_FOR_V2.value()).contains(x.getStartNode()) || !primePropertyService
                                    .getBoolean(PrimePropertyName.AUTO_ALLOCATION_RUNNING, false))) {
                        try {
                            dutyAutoActionService.autoActivityStart(x, actualStartTimestamp, HistoryTriggerSource.VEHICLE);
                        } catch (InvalidActionException e) {
                            log.error("Error while updating activity {}", x.getId(), e);
                        }
                    }
                } else if (x.getStartNodeType().equals(NodeType.PITSTOP) && tmpDto.getGpsInTimestamp() != null) {
                    // Runs only while the vehicle has not left a pitstop start but has a GPS in
                    // time there.
                    pilotPenaltyService
                            .takePilotPitstopDelayActions(tmpDto, x, pilotDutyIdToDutyMap, vntIdToVntOverridesMap,
                                    vntIdToHandoversMap, activityIdToActivityPlansMap);
                }
            } catch (Exception e) {
                // A failure for one planned activity is logged and the loop goes on to the next.
                log.warn("error in ETA update scheduler in planned activity", e);
            }
        });


        // In progress activity end ETA update
        inProgressActivities.forEach(x -> {
            try {
                // In-progress activities update only their end, from the end tracking's ETA.
                VehicleNodeTrackingDto tmpDto =
                        vehicleNodeTrackingDtoMap.get(activityEndIdToTrackingListMap.get(x.getId()));
                if (tmpDto == null) {
                    return;
                }
                // No ETA means no change for this activity.
                DateTime newEta = tmpDto.getEta();
                if (newEta == null) {
                    return;
                }
                // The end moves only while the end tracking has no actual in time, so a vehicle
                // that has arrived keeps the stored end. Example: a stored end of 15:00 with an
                // ETA of 15:10 and no arrival moves to 15:10.
                if (((x.getExpectedCompletionTimestamp() == null) || (x.getExpectedCompletionTimestamp() != null
                        && (Math.abs(x.getExpectedCompletionTimestamp().getMillis() - newEta
                        .getMillis()) > UPDATE_ETA_WHEN_DIFFERENCE_MORE_THAN)))
                        && (tmpDto.getActualInTimestamp() == null)) {//will update if actualInTimestamp is null
                    // Unlike planned activities, no duty refresh runs after an in-progress end
                    // update.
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
     * Clears the pilot trip id on each found activity, saving one at a time; ids with no row are
     * skipped.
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
     * Acts only if the cached pilot is still WAITING_AT_NODE and its allocation node is listed in
     * HUBS_FOR_V2; otherwise the event counts as expired and is only logged. It runs matching at
     * the event's node, then, when the pilot is away from home, schedules an excess dry-run event
     * for now.
     */
    @Override
    public void handle(PilotInEvent event) {
        // The cache entry, not the event, decides whether the event still applies.
        PilotCacheObject pilotCacheObject = pilotPoolCacheService.get(event.getPilotId(), true);
        if (null != pilotCacheObject &&
                PilotState.WAITING_AT_NODE.equals(pilotCacheObject.getPilotState()) &&
                ((List<NodeDto>) AllocationEnums.HUBS_FOR_V2.value()).contains(pilotCacheObject.getAllocationNodeDto())) {
            // Called through the Spring bean so the MATCH_NODE_ID lock on the event's node
            // applies.
            getSpringProxy().createAssignableActivitiesFromMatching(event.getNodeDto(), event.getExecutionTimestamp());
            // Home is compared with the pilot's current node, not with the node in the event.
            if (!pilotCacheObject.getCurrentNodeDto().equals(pilotCacheObject.getHomeNode())) {
                createDryRunCreationEvent(pilotCacheObject.getPilotId(),
                        DateTime.now());
            }
            return;
        }
        // pilotCacheObject may be null here, so its state is logged through a null check.
        log.info("Event expired. pilotId {} expected {} received {}", event.getPilotId(), PilotState.WAITING_AT_NODE,
                pilotCacheObject == null ? null : pilotCacheObject.getPilotState());
    }


    /**
     * Builds an excess dry-run event for the pilot and schedules it at the given time; a
     * scheduling failure is logged and not rethrown.
     */
    private void createDryRunCreationEvent(Long pilotId, DateTime executionTimestamp) {
        ExcessDryRunCreationEvent excessDryRunCreationEvent = ExcessDryRunCreationEvent.builder()
                .pilotId(pilotId)
                .build();
        excessDryRunCreationEvent.setScheduledTimestamp(executionTimestamp);
        // There is no retry on failure, so the repeating dry-run cycle stops if scheduling fails.
        try {
            commandExecutor.command(excessDryRunCreationEvent, true);
        } catch (SchedulerException e) {
            log.warn("Failed to schedule {} event", excessDryRunCreationEvent, e);
        }
    }

    /**
     * Acts while the pilot waits at a node listed in HUBS_FOR_V2. Away from home, it matches dry
     * runs from the current node to home and reloads the cache. If the pilot still waits, it
     * reschedules itself NEXT_DRY_RUN_CREATION_TIME after the event's execution time, so the cycle
     * repeats until the pilot stops waiting or leaves those hubs. At home it only reschedules.
     */
    @Override
    public void handle(ExcessDryRunCreationEvent event) {
        PilotCacheObject pilotCacheObject = pilotPoolCacheService.get(event.getPilotId(), true);
        if (pilotCacheObject != null && ((List<NodeDto>) AllocationEnums.HUBS_FOR_V2.value()).contains(pilotCacheObject.getCurrentNodeDto()) &&
                pilotCacheObject.getPilotState().equals(PilotState.WAITING_AT_NODE)) {
            // At home no dry run is created, but the event keeps repeating while the pilot waits.
            if (!pilotCacheObject.getHomeNode().equals(pilotCacheObject.getCurrentNodeDto()) ) {

                getSpringProxy().handleDryRunCreationEvent(event.getExecutionTimestamp(),
                        pilotCacheObject.getCurrentNodeDto(),
                        pilotCacheObject.getHomeNode());

                // Reloaded because creating a dry run refreshes the pilot's cache entry; the old
                // object would still show the earlier state.
                pilotCacheObject = pilotPoolCacheService.get(event.getPilotId(), true);
            }
            // The reloaded state decides whether the cycle continues.
            if(pilotCacheObject.getPilotState().equals(PilotState.WAITING_AT_NODE)){
                createDryRunCreationEvent(event.getPilotId(), event.getExecutionTimestamp()
                        .plus(AllocationEnums.NEXT_DRY_RUN_CREATION_TIME.longValue()));
            }
            return;
        }
        log.info("Event expired. event {}", event);
    }

    /**
     * The lock is keyed on the source node id (the second argument), the same namespace
     * createAssignableActivitiesFromMatching locks, so matching at one node is serialised. For
     * each pilot key from dryRunMatch, a dry run without vehicle from source to destination at the
     * execution time is created and the pilot's cache refreshed.
     */
    @Override
    @Locks(@Lock(ns = LockNamespace.MATCH_NODE_ID, key = "#{#args[1].nodeId}"))
    public void handleDryRunCreationEvent(DateTime executionTimestamp, NodeDto sourceNode, NodeDto destinationNode) {
        // Each map key is a pilot id; the value says whether a tracking was matched for that
        // pilot.
        Map<Long, Optional<TrackingDetail>> dryRuns = matchingService
                .dryRunMatch(sourceNode, destinationNode, executionTimestamp);
        // The present and absent cases do the same thing: both create the dry run without vehicle
        // and refresh the cache.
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
     * Asks matching for pilot-tracking pairs at the node within a window from execution time minus
     * ALLOCATION_REFERENCE_SHIFT to execution time plus ALLOCATION_PRIORITY_WINDOW. Each pair
     * creates activities for the pilot on that vehicle and tracking, then refreshes both the
     * vehicle and pilot caches. A null result does nothing.
     */
    @Override
    @Locks(@Lock(ns = LockNamespace.MATCH_NODE_ID, key = "#{#args[0].nodeId}"))
    public void createAssignableActivitiesFromMatching(NodeDto nodeDto, DateTime executionTimestamp) {

        // The execution time is passed as the reference time as well as being used to bound the
        // window.
        List<com.dortavik.prime.tracking.pilot.common.util.Pair<TrackingDetail, PilotDetail>> assignableMap =
                matchingService.getAssignablePilotTrackingList(
                nodeDto, executionTimestamp.minus(AllocationEnums.ALLOCATION_REFERENCE_SHIFT.longValue()),
                executionTimestamp.plus(AllocationEnums.ALLOCATION_PRIORITY_WINDOW.longValue()), executionTimestamp);

        if( assignableMap == null) {
            return;
        }
        assignableMap.forEach(x ->{
            // The role is PRIMARY when the user DTO marks a primary pilot, and DOUBLE_DRIVER
            // otherwise, including when the flag is null.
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
            // Caches are refreshed after each creation, so later matches in other calls see the
            // pilot and vehicle as taken.
            activityCreationService.createActivitiesForPilotAndVehicle(creationDto);
            vehiclePoolCacheService.update(x.getKey().getVehicleNumber());
            pilotPoolCacheService.update(x.getValue().getId());
        });
    }

    /**
     * Every requested tracking id gets a map, empty when no activity is found. Counts are
     * activities per activity type among plans at stop sequence 0. Example: two DRY_RUN activities
     * leaving tracking 5 give 5 -> {DRY_RUN=2}.
     */
    @Override
    public Map<Long, Map<ActivityType, Integer>> getVntIdToAllocatedPilotCountMap(List<Long> vntIds) {
        Map<Long, List<PilotActivity>> trackingIdToPilotActivityMap = getTrackingIdToPilotActivityMap(vntIds);
        Map<Long, Map<ActivityType, Integer>> resultMap = new HashMap<>();
        // Pre-filling guarantees a key for every requested id, even ones with no activities.
        vntIds.forEach(vntId -> resultMap.put(vntId, new HashMap<>()));
        for (Long vntId : trackingIdToPilotActivityMap.keySet()) {
            Map<ActivityType, Integer> pilotCount = resultMap.get(vntId);
            List<PilotActivity> activities = trackingIdToPilotActivityMap.get(vntId);
            Map<ActivityType, List<PilotActivity>> activityTypeListMap = activities.stream()
                    .collect(Collectors.groupingBy(PilotActivity::getActivityType));
            // Counts are written into the map pre-filled for that tracking, per activity type.
            activityTypeListMap.forEach((key, value) -> pilotCount.put(key, value.size()));
            resultMap.put(vntId, pilotCount);
        }
        return resultMap;
    }

    /**
     * Priority is planned, then in-progress, then completed; an empty or null list gives an empty
     * Optional, and so does a list where none matches.
     */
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


    /**
     * Keeps non-planned activities ending at the node, then applies getLatestActivity, so the
     * result is in progress or completed, or empty.
     */
    @Override
    public Optional<PilotActivity> getLastActivityEndingAtNode(List<PilotActivity> activities, NodeDto nodeDto) {
        if (CollectionUtils.isEmpty(activities)) {
            return Optional.empty();
        }
        // Node equality compares the activity's end node DTO with the given one.
        List<PilotActivity> activitiesEndingAtNode = activities.stream()
                .filter(x -> !x.getActivityStatus().equals(ActivityStatus.PLANNED) && x.getEndNode().equals(nodeDto))
                .collect(Collectors.toList());
        return getLatestActivity(activitiesEndingAtNode);
    }

    /**
     * Combines active activities on the vehicle that started before and completed after the time
     * with in-progress ones that started before it. Both lists are appended as returned.
     */
    @Override
    public List<PilotActivity> getAssociatedPilotActivitiesAtTime(String vehicleNumber,
                                                                  DateTime dateTime) {
        List<PilotActivity> closedActivities = pilotActivityRepository.findByVehicleNumberAndActualStartTimestampLessThanAndActualCompletionTimeGreaterThanAndIsActiveIsTrue(vehicleNumber, dateTime, dateTime);
        List<PilotActivity> runningActivities = pilotActivityRepository.findByActivityStatusAndVehicleNumberAndActualStartTimestampLessThanAndIsActiveIsTrue(ActivityStatus.IN_PROGRESS, vehicleNumber, dateTime);
        List<PilotActivity> retVal = new ArrayList<>();
        retVal.addAll(closedActivities);
        retVal.addAll(runningActivities);
        return retVal;
    }

    /**
     * Checks driving pilots of completed or in-progress activities covering the time first.
     * Otherwise it takes the last driving activity completed before the time and the next one
     * started after it. With no next one, the previous pilot counts only at a client warehouse
     * and, unless pilotResponsibleOnCwhAfterDutyOut is true, only while that duty is not
     * COMPLETED. With both, they must share a pilot trip id.
     */
    @Override
    public List<UserDto> getAssociatedPilotOnVehicleAtTime(String vehicleNumber, Long dateTimeStamp,
                                                           Boolean pilotResponsibleOnCwhAfterDutyOut) {
        List<UserDto> userDto = new ArrayList<>();

        // An empty vehicle number gives an empty list without queries.
        if (StringUtils.isEmpty(vehicleNumber)) {
            log.info("Vehicle number is null while getting associated pilot on vehicle");
            return userDto;
        }

        // A null time means now.
        if (dateTimeStamp == null) {
            log.info("DateTimeStamp is null for vehicle {} so setting this to current time", vehicleNumber);
            dateTimeStamp = DateTime.now().getMillis();
        }

        List<PilotActivity> pilotActivities = getByVehicleNumberAndActivityStatusIsCompletedOrInProgressAndInTime(vehicleNumber, dateTimeStamp);
        if (!CollectionUtils.isEmpty(pilotActivities)) {
            // Only activities with drivingPilot TRUE contribute; a covering set with no driving
            // pilot returns an empty list rather than falling through to the previous/next logic.
            List<Long> pilotIds = pilotActivities.stream()
                    .filter(activity -> Boolean.TRUE.equals(activity.getDrivingPilot()))
                    .map(PilotActivity::getPilotId)
                    .collect(Collectors.toList());

            log.info("Associated pilots on vehicle {} are {}", vehicleNumber, pilotIds);
            userDto = userService.getUsersById(pilotIds);
            return userDto;
        }

        // The previous and next lookups consider driving activities only (TRUE passed).
        PilotActivity previousActivity = getPreviousLatestCompletedActivityByVehicleNumberAndTime(vehicleNumber, dateTimeStamp, Boolean.TRUE);
        if (previousActivity == null) {
            return userDto;
        }

        // Without a previous activity this lookup does not run.
        PilotActivity nextActivity = getNextActivityByVehicleNumberAndTime(vehicleNumber, dateTimeStamp, Boolean.TRUE);
        if (nextActivity == null) {
            // A previous activity ending anywhere other than a client warehouse with no next
            // activity means nobody is associated.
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
        // Both trip ids must be set and equal; otherwise the list stays empty.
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

    /**
     * Both actual start and actual completion must fall within the same window.
     */
    @Override
    public List<PilotActivity> getPilotActivities(DateTime startTimestamp, DateTime endTimestamp, NodeDto startNode,
                                                  NodeDto endNode, ActivityStatus activityStatus) {
        return pilotActivityRepository.findByActivityStatusAndStartNodeIdAndStartNodeTypeAndEndNodeIdAndEndNodeTypeAndActualStartTimestampBetweenAndActualCompletionTimeBetweenAndIsActiveIsTrue(
                activityStatus, startNode.getNodeId(), startNode.getNodeType(), endNode.getNodeId(), endNode.getNodeType(), startTimestamp,
                endTimestamp, startTimestamp, endTimestamp);
    }

    /**
     * Ignores a null activity. Without a vehicle, the event carries only the activity id; with a
     * vehicle, it also carries the vehicle in time, which the end handler uses to choose between
     * retry and a forced end. A scheduling failure is logged.
     */
    @Override
    public void createActivityEndEvent(PilotActivity activity, DateTime scheduledTimestampForActivityEnd,
                                       DateTime vehicleInTimestamp) {
        if (activity == null) {
            return;
        }
        ActivityEndEvent activityEndEvent;
        // The presence of a vehicle number decides which constructor is used.
        if (activity.getVehicleNumber() == null) {
            activityEndEvent = new ActivityEndEvent(activity.getId());
        } else {
            activityEndEvent = new ActivityEndEvent(activity.getId(), vehicleInTimestamp);
        }
        activityEndEvent.setScheduledTimestamp(scheduledTimestampForActivityEnd);
        // There is no retry, so a failed schedule leaves the activity to be ended by other paths.
        try {
            commandExecutor.command(activityEndEvent, true);
        } catch (SchedulerException e) {
            log.error("Auto end activity id : {}", activity.getId(), e);
        }
    }

    /**
     * Ignores a null activity and schedules an ActivityDeleteEvent at the given time; a scheduling
     * failure is logged and not rethrown.
     */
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

    /**
     * The event is scheduled at execution time plus
     * AUTO_ACTIVITY_START_FOR_DRY_RUN_WO_VEHICLE_BUFFER_IN_MILLIS; its handler starts only DRY_RUN
     * activities of a duty that has reported.
     */
    @Override
    public void createActivityStartEvent(@NonNull PilotActivity activity, DateTime executionTimestamp) {
        ActivityStartEvent event = ActivityStartEvent.builder()
                .activityId(activity.getId())
                .pilotId(activity.getPilotId())
                .build();
        // The timestamp must be non-null; no null check is done here.
        event.setScheduledTimestamp(executionTimestamp.plus(AllocationEnums.AUTO_ACTIVITY_START_FOR_DRY_RUN_WO_VEHICLE_BUFFER_IN_MILLIS.longValue()));
        try {
            commandExecutor.command(event, true);
        } catch (SchedulerException e) {
            log.error("Auto start activity id : {}", activity.getId(), e);
        }
    }

    /**
     * Does nothing beyond a warning when the activity is inactive or has no active plans.
     */
    @Override
    public void handle(ActivityEndEvent event) {
        Map<PilotActivity, List<PilotActivityPlan>> activityToPlanListMap = getActivityToPlanListMap(event
                .getActivityId());
        if (CollectionUtils.isEmpty(activityToPlanListMap)) {
            log.warn("Auto end activity id : {} activityToPlanListMap is empty!!", event.getActivityId());
            return;
        }
        // The map holds exactly one entry when non-empty, so the first key is the event's
        // activity.
        PilotActivity activity = activityToPlanListMap.keySet().iterator().next();
        List<PilotActivityPlan> plans = activityToPlanListMap.get(activity);
        processActivityEndEvent(event, activity, plans);
    }

    /**
     * Skips silently when the activity is inactive or not DRY_RUN; a duty that has not reported is
     * only logged. InvalidActionException is logged with its error code.
     */
    @Override
    public void handle(ActivityStartEvent event) {
        PilotActivity activity = getByIdAndIsActive(event.getActivityId());
        if (null != activity && ActivityType.DRY_RUN.equals(activity.getActivityType())) {
            try {
                PilotDuty duty = dutyService.getActiveDuty(activity.getPilotDutyId());
                // A null duty or one that has not reported leaves the activity planned.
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

    /**
     * Deletes a planned dry run without a vehicle that has no recorded cash amount and was created
     * before now minus (end buffer minus 1 ms), also removing future activities. The acting user
     * id comes from UserContext. Any exception is logged and not rethrown.
     */
    @Override
    public void handle(ActivityDeleteEvent event) {
        PilotActivity activity = getByIdAndIsActive(event.getActivityId());
        try {
            // All conditions must hold; a started activity or one with a cash amount is left as
            // is.
            if (null != activity && Boolean.TRUE.equals(activity.getIsActive())
                && null == activity.getVehicleNumber()
                && ActivityStatus.PLANNED.equals(activity.getActivityStatus())
                && !cashTrackingService.getDryRunActivityAmount(activity.getId()).isPresent()
                && activity.getCreatedTimestamp().isBefore(DateTime.now()
                    .minus(AllocationEnums.AUTO_ACTIVITY_END_FOR_DRY_RUN_WO_VEHICLE_BUFFER_IN_MILLIS.longValue() - 1))) {
                log.info("activity {} {} cash transaction absent ", activity.getId(), activity.getActivityStatus());
                activityDeletionService
                    .deleteActivityAndRemoveFutureActivities(activity.getId(), null, null,
                    "DELETED DUE TO FAILED CASH TRANSACTION AND ACTIVITY NOT STARTED", UserContext.current().getUserId(), null);
            }
        } catch (Exception e) {
            log.error("Exception occurred while handling activity delete", e);
        }
    }

    /**
     * Throws only when all of these hold: the property is on, the action is ACTIVITY_START or
     * ACTIVITY_END, the location code resolves to a hub (active or not), and that hub's id is in
     * MANUAL_ACTION_DISABLED_NODES. A null location code or an unknown hub lets the action
     * through.
     */
    @Override
    public void validateManualActionForActivity(String locationCode, Long activityId, PilotDutyActionType actionType)
        throws InvalidActionException {
        Boolean isManualActionDisable = primePropertyService.getValueOrDefault(
                PrimePropertyName.MANUAL_SYSTEM_ACTION_DISABLE, Boolean.FALSE, Boolean.class);
        // With the property off, or for any other action type, no lookup is made.
        if (Boolean.TRUE.equals(isManualActionDisable) && MANUAL_ACTION_TYPES.contains(actionType)) {
            // A null location code allows the action, with only a log line.
            if (locationCode == null) {
                log.info("Getting location code as null for activityId {}", activityId);
                return;
            } else {
                Hub hub = hubService.findByHubCodeIgnoreIsActive(locationCode);
                if (hub != null) {
                    log.info("Validating manual action for activityId {}", activityId);
                    // The list comes from an allocation setting and is matched against hub ids.
                    List<Long> manualDisabledNodes = (List) AllocationEnums.MANUAL_ACTION_DISABLED_NODES.value();
                    if (!CollectionUtils.isEmpty(manualDisabledNodes) && manualDisabledNodes.contains(hub.getId())) {
                        log.info("Manual action is disabled for node {} for activityId {}", hub.getId(), activityId);
                        throw new InvalidActionException(ErrorConstants.MANUAL_ACTION_ERROR_MESSAGE.getErrorMessage());
                    }
                }
            }
        }
    }

    /**
     * A validation failure, as InvalidActionException or IllegalArgumentException, stops the
     * handler with a log line. Dry runs without a vehicle, and vehicle activities whose first plan
     * role is DRY_RUN, are force-ended now with source PSE. Other activities get a regular end
     * attempt first; if it fails, a retry is scheduled while the final-attempt moment is still
     * ahead, and after it the end is forced.
     */
    private void processActivityEndEvent(ActivityEndEvent event, PilotActivity activity, List<PilotActivityPlan> plans) {
        try {
            log.info("Auto end activity id : {} validation started!!", event.getActivityId());
            // Validation runs before any end attempt, so invalid data prevents both regular and
            // forced ends.
            activityActionValidation.validateActivityDataOnActivtyEndEvent(activity);
            log.info("Auto end activity id : {} validation successful!!", event.getActivityId());
            // The final TRUE argument selects the forced end used for dry runs.
            if (activity.getVehicleNumber() == null) {
                log.info("Auto end activity id : {} dry run without vehicle started!!, event {}, scheduled timestamp {}", event.getActivityId(), event, event.getScheduledTimestamp());
                boolean status = dutyAutoActionService.autoActivityEnd(activity, DateTime.now(), HistoryTriggerSource.PSE, Boolean.TRUE);
                log.info("Auto end activity id : {} completed, status {}", event.getActivityId(), status);
                return;
            }
            if (activity.getVehicleNumber() == null) {
                return;
            }
            // plans has at least one element, because getActivityToPlanListMap only returns
            // non-empty plan lists. A dry-run role gets a forced end here and returns without the
            // regular attempt below.
            if (PilotRole.DRY_RUN.equals(plans.get(0).getPilotRole())) {
                log.info("Auto end activity id : {} dry run started!!, event {}, scheduled timestamp {}", event.getActivityId(), event, event.getScheduledTimestamp());
                boolean status = dutyAutoActionService.autoActivityEnd(activity, DateTime.now(), HistoryTriggerSource.PSE, Boolean.TRUE);
                log.info("Auto end activity id : {} completed, status {}", event.getActivityId(), status);
                return;
            }

            // Errors from the regular attempt are caught here, so the retry or forced path below
            // still runs.
            boolean isActivityEnded = false;
            try {
                log.info("Auto end activity id : {} started!!, event {}, scheduled timestamp {}", event.getActivityId(), event, event.getScheduledTimestamp());
                // FALSE selects the regular end, which may decline to end the activity.
                isActivityEnded = dutyAutoActionService.autoActivityEnd(activity, DateTime.now(), HistoryTriggerSource.PSE, Boolean.FALSE);
                log.info("Auto end activity id : {} completed, status {}", event.getActivityId(), isActivityEnded);
            } catch (InvalidActionException pe) {
                log.warn("Auto end activity id : {} completed, error closing activity {}", event.getActivityId(), pe.getMessage());
            } catch (Exception e) {
                log.error("Auto end activity id : {} completed, error closing activity {}", event.getActivityId(), e.getMessage());
            }

            // A successful regular end needs no retry.
            if (isActivityEnded) {
                return;
            }
            // Example with a delta of 20 minutes: vehicle in at 10:00 and a failed end at 10:05
            // reschedules for 10:20; a failure at 10:20 gives exactly 20 minutes, which is not
            // below the delta, so the end is forced.
            if (DateTime.now().getMillis() - event.getVehicleInTimestamp().getMillis() < (AllocationEnums.AUTO_ACTIVITY_END_FINAL_ATTEMPT_DELTA_MINUTES.integerValue() * 60 * 1000L)) {
                createActivityEndEvent(activity, event.getVehicleInTimestamp().plusMinutes(AllocationEnums.AUTO_ACTIVITY_END_FINAL_ATTEMPT_DELTA_MINUTES.integerValue()), event.getVehicleInTimestamp());
            } else {
                log.info("Auto end activity id : {} started!! more than 30 mins, event {}, scheduled timestamp {}", event.getActivityId(), event, event.getScheduledTimestamp());
                // Past the final attempt, the end is forced regardless of what the regular end
                // checks.
                boolean status = dutyAutoActionService.autoActivityEnd(activity, DateTime.now(), HistoryTriggerSource.PSE, Boolean.TRUE);
                log.info("Auto end activity id : {} completed, status {}", event.getActivityId(), status);
            }
        } catch (InvalidActionException e) {
            log.info("Auto end activity id : {} event failure : {}, event {}, scheduled timestamp {}", activity.getId(), e.getMessage(), event, event.getScheduledTimestamp());
        } catch (IllegalArgumentException e) {
            log.info("Auto end activity id : {} event failure : {}, event {}, scheduled timestamp {}", activity.getId(), e.getMessage(), event, event.getScheduledTimestamp());
        }
    }

    /**
     * Returns a one-entry map, or an empty one when the activity is inactive or missing or has no
     * active plans; a non-empty map therefore always holds a non-empty plan list.
     */
    @Override
    public Map<PilotActivity, List<PilotActivityPlan>> getActivityToPlanListMap(Long activityId) {
        Map<PilotActivity, List<PilotActivityPlan>> retVal = new HashMap<>();
        PilotActivity activity = getByIdAndIsActive(activityId);
        List<PilotActivityPlan> plans = activityPlanService.findAllActivePlanByPilotActivityId(activityId);
        if (activity != null && !CollectionUtils.isEmpty(plans)) {
            retVal.put(activity, plans);
        }
        return retVal;
    }

	/**
	 * Uses the first journey mapping of the tracking. For a non-trip journey, UNLOADING when the
	 * tracking's node is a client warehouse and LOADING otherwise, including when tracking info is
	 * null. For a trip, a warehouse stop at sequence 0 is LOADING, one at the trip's max sequence
	 * UNLOADING, and anything between TOUCHING. Other node types or a missing trip give null.
	 */
	@Override
	public DetentionType getCwhActivityType(Long vntId) {
		log.info("getCwhActivityType detention type to be found for vnt {}", vntId);
		DetentionType detentionType = null;
		List<VehicleNodeTrackingIdJourneyIdDto> journeyIdMappings = vehicleInternalService
				.getVehicleNodeTrackingJourneyIdMappings(Collections.singletonList(vntId));
		if (!CollectionUtils.isEmpty(journeyIdMappings)) {
			// Only the first mapping is read, since a single tracking id was requested.
			if (journeyIdMappings.get(0).getJourneyType().equals(JourneyType.NON_TRIP)) {
				log.info("getCwhActivityType non trip vnt {}", vntId);
				VehicleNodeTrackingDto vntInfo = vehicleTrackingTriggerService.getVehicleTrackingInfoByVntId(vntId);
				log.info("getCwhActivityType non trip vntInfo {}", vntInfo);

				if (vntInfo != null && NodeType.CLIENT_WAREHOUSE.equals(vntInfo.getNodeType()))
					detentionType = DetentionType.UNLOADING;
				else
					detentionType = DetentionType.LOADING;
			} else {
				log.info("getCwhActivityType  trip vnt {}", vntId);
				LinehaulTripDto linehaulTripDto = vehicleTrackingTriggerService
						.lookupTripDtoForTripId(journeyIdMappings.get(0).getJourneyType(), journeyIdMappings.get(0).getJourneyId());
				log.info("getCwhActivityType linehaulTripDto {}", linehaulTripDto);

				if (linehaulTripDto == null) {
					log.error("PILOT DUTY ERROR: Null value while getting cwh activity type for vnt id {}", vntId);
				} else {
					// An empty node list yields Integer.MAX_VALUE, so no stop can be UNLOADING.
					Integer maxStopSequence = linehaulTripDto.getNodeList()
							.stream()
							.map(VehicleNodeTrackingDto::getStopSequence)
							.max(Integer::compareTo)
							.orElse(Integer.MAX_VALUE);
					// The tracking is located inside the trip's node list by id.
					List<VehicleNodeTrackingDto> vntIdDto = linehaulTripDto.getNodeList().stream()
							.filter(x -> x.getId().equals(vntId))
							.collect(Collectors.toList());
					log.info("getCwhActivityType vntIdDto {}", vntIdDto);
					// Example: warehouse stops at sequences 0, 2 and 4 with max 4 give LOADING,
					// TOUCHING and UNLOADING.
					if (!CollectionUtils.isEmpty(vntIdDto) && vntIdDto.get(0).getNodeType().equals(NodeType.CLIENT_WAREHOUSE)) {
						if (vntIdDto.get(0).getStopSequence().equals(0))
							detentionType = DetentionType.LOADING;
						else if (vntIdDto.get(0).getStopSequence().equals(maxStopSequence))
							detentionType = DetentionType.UNLOADING;
						else
							detentionType = DetentionType.TOUCHING;
					}
				}
			}
		}
		return detentionType;
	}

	/**
	 * For each vehicle trip behind the activities' plans, the loading warehouse is the stop at the
	 * node found at sequence 0, taken at its highest sequence. The unloading warehouse is the stop
	 * at the trip's max sequence. Plans on that trip are then tagged LOADING or UNLOADING by node,
	 * or TOUCHING for other warehouses when both ends exist.
	 */
	@Override
	public Set<com.dortavik.prime.tracking.pilot.common.util.Pair<DetentionType, Long>> getDetentionTypeForPilotTrip(List<Long> activityIds) {
		Set<com.dortavik.prime.tracking.pilot.common.util.Pair<DetentionType, Long>> retVal = new HashSet<>();
		List<PilotActivityPlan> activityPlanList = activityPlanService
			.findAllActivePlanByPilotActivityIdIn(activityIds)
			.stream()
			.filter(x -> x.getVehicleNodeTrackingId() != null)
			.collect(Collectors.toList());
		List<Long> vntIdList = activityPlanList.stream()
				.map(PilotActivityPlan::getVehicleNodeTrackingId)
				.collect(Collectors.toList());
		List<VehicleNodeTrackingIdJourneyIdDto> vntIdJourneyIdDtos = vehicleInternalService.getVehicleNodeTrackingJourneyIdMappings(vntIdList);
		// No journey mappings returns an empty set with an error log.
		if(CollectionUtils.isEmpty(vntIdJourneyIdDtos)){
			log.error("Getting vntIdJourneyIdDtos {}", vntIdJourneyIdDtos);
			return retVal;
		}
		Map<Long, VehicleNodeTrackingIdJourneyIdDto> vntToJourneyIdDtoMap = vntIdJourneyIdDtos.stream().collect(Collectors.toMap(VehicleNodeTrackingIdJourneyIdDto::getVehicleNodeTrackingId, x -> x));
		// Only TRIP journeys are examined; each trip is looked up once thanks to distinct().
		List<Long> vehicleTripIdList = vntIdJourneyIdDtos.stream()
				.filter(x -> x.getJourneyType().equals(JourneyType.TRIP))
				.map(VehicleNodeTrackingIdJourneyIdDto::getJourneyId)
				.distinct()
				.collect(Collectors.toList());
		for (Long vehicleJourneyId : vehicleTripIdList) {
			LinehaulTripDto linehaulTripDto = vehicleTrackingTriggerService.lookupTripDtoForTripId(JourneyType.TRIP, vehicleJourneyId);
			if (linehaulTripDto != null) {
				List<VehicleNodeTrackingDto> nodeList = linehaulTripDto.getNodeList();
				// An empty node list gives Integer.MAX_VALUE, so no unloading stop is found.
				Integer maxStopSequence = nodeList.stream()
						.map(VehicleNodeTrackingDto::getStopSequence)
						.max(Integer::compareTo)
						.orElse(Integer.MAX_VALUE);
				// Starts at 0; when no client warehouse sits at sequence 0, no loading stop is
				// found, because the search below looks at sequence 0 again.
				Integer maxStartSequence = 0;
				log.info("MAX STOP SEQUENCE is {}", maxStopSequence);
				// The node id of the warehouse at sequence 0 identifies the loading node.
				Long  firstStopSequenceNode = nodeList.stream()
						.filter(x -> x.getNodeType().equals(NodeType.CLIENT_WAREHOUSE))
						.filter(x -> x.getStopSequence().equals(0))
						.map(VehicleNodeTrackingDto::getNodeId)
						.findFirst()
						.orElse(null);
				if(firstStopSequenceNode != null) {
					 maxStartSequence = nodeList.stream()
							.filter(x -> x.getNodeType().equals(NodeType.CLIENT_WAREHOUSE))
							.filter(x -> x.getNodeId().equals(firstStopSequenceNode))
							.map(VehicleNodeTrackingDto::getStopSequence)
							.max(Integer::compareTo)
							.orElse(null);
				}
				log.info("MAX START SEQUENCE IS {}", maxStartSequence);
				Integer finalMaxStartSequence = maxStartSequence;
				// Example: warehouse A at sequences 0 and 1, B at 3 and C at 5 (max). The loading
				// stop is A at 1 and the unloading stop is C, so plans at A are LOADING, at C
				// UNLOADING and at B TOUCHING.
				VehicleNodeTrackingDto loadingCwh = nodeList.stream()
						.filter(x -> x.getNodeType().equals(NodeType.CLIENT_WAREHOUSE))
						.filter(x -> x.getStopSequence().equals(finalMaxStartSequence))
						.findFirst()
						.orElse(null);
				// Only a client warehouse exactly at the max sequence counts as unloading.
				VehicleNodeTrackingDto unLoadingCwh = nodeList.stream()
						.filter(x -> x.getNodeType().equals(NodeType.CLIENT_WAREHOUSE))
						.filter(x -> x.getStopSequence().equals(maxStopSequence))
						.findFirst()
						.orElse(null);
				// Plans are matched to this trip through their tracking's journey mapping, so
				// plans from other trips are skipped.
				for (PilotActivityPlan pilotActivityPlan : activityPlanList) {
					if (vntToJourneyIdDtoMap.containsKey(pilotActivityPlan.getVehicleNodeTrackingId()) &&
							vntToJourneyIdDtoMap.get(pilotActivityPlan.getVehicleNodeTrackingId()).getJourneyType().equals(JourneyType.TRIP) &&
							vntToJourneyIdDtoMap.get(pilotActivityPlan.getVehicleNodeTrackingId()).getJourneyId().equals(vehicleJourneyId)) {
							if (loadingCwh != null && pilotActivityPlan.getNode().equals(loadingCwh.getNode()))
								retVal.add(new com.dortavik.prime.tracking.pilot.common.util.Pair<>(DetentionType.LOADING,
										pilotActivityPlan.getVehicleNodeTrackingId()));
							else if (unLoadingCwh != null && pilotActivityPlan.getNode().equals(unLoadingCwh.getNode()))
								retVal.add(new com.dortavik.prime.tracking.pilot.common.util.Pair<>(DetentionType.UNLOADING,
										pilotActivityPlan.getVehicleNodeTrackingId()));
							else if (loadingCwh != null && unLoadingCwh != null && pilotActivityPlan.getNode().getNodeType().equals(NodeType.CLIENT_WAREHOUSE))
								retVal.add(new com.dortavik.prime.tracking.pilot.common.util.Pair<>(DetentionType.TOUCHING,
										pilotActivityPlan.getVehicleNodeTrackingId()));
					}
				}
			}
		}
		return retVal;
	}

	/**
	 * True when at least one loading or unloading tracking belongs to a vehicle context whose
	 * client code is outside RZM_CLIENT_CODES. Touching-only trips, no detention types or no
	 * vehicle info give false.
	 */
	@Override
	public Boolean isCwhDutyChargeToBePaid(List<PilotActivity> allReqPilotActivities) {
		List<Long> activityIds = allReqPilotActivities
				.stream()
				.map(PilotActivity::getId)
				.collect(Collectors.toList());
		Set<com.dortavik.prime.tracking.pilot.common.util.Pair<DetentionType, Long>> detentionTypeForPilotTrip = getDetentionTypeForPilotTrip(activityIds);
		if (!CollectionUtils.isEmpty(detentionTypeForPilotTrip)) {
			// TOUCHING entries are dropped; only loading and unloading trackings decide the
			// charge.
			List<Long> loadingUnloadingVntIds = detentionTypeForPilotTrip.stream()
					.filter(x -> !x.getKey().equals(DetentionType.TOUCHING))
					.map(com.dortavik.prime.tracking.pilot.common.util.Pair::getValue)
					.collect(Collectors.toList());
			log.info("VntIds of Loading and Unloading are {}", loadingUnloadingVntIds);
			if (!CollectionUtils.isEmpty(loadingUnloadingVntIds)) {
				Map<Long, VehicleContextInfo> vehicleInformationByVntIds = vehicleTrackingTriggerService.getVehicleInformationByVntIds(loadingUnloadingVntIds);
				if (!CollectionUtils.isEmpty(vehicleInformationByVntIds)) {
					// A single loading or unloading tracking for a client outside the list is
					// enough.
					List<VehicleContextInfo> vehicleContextInfos = vehicleInformationByVntIds.values()
							.stream()
							.filter(x -> !Constants.RZM_CLIENT_CODES.contains(x.getClientCode()))
							.collect(Collectors.toList());
					return !CollectionUtils.isEmpty(vehicleContextInfos);
				}
			}
		}
		return false;
	}

	/**
	 * True when every vehicle context with a client code has the code MTRF. Contexts without a
	 * code are ignored, so contexts whose codes are all null give true, since allMatch over
	 * nothing is true. No trackings or no vehicle info give false.
	 */
	@Override
	public Boolean isdoneMtrfDuty(List<PilotActivity> allReqPilotActivities) {
		List<PilotActivityPlan> activityPlanList = activityPlanService
				.findAllActivePlanByPilotActivityIdIn(allReqPilotActivities.stream().map(PilotActivity::getId).collect(Collectors.toList()))
				.stream()
				.filter(x -> x.getVehicleNodeTrackingId() != null)
				.collect(Collectors.toList());
		List<Long> vntIdList = activityPlanList.stream()
				.map(PilotActivityPlan::getVehicleNodeTrackingId)
				.collect(Collectors.toList());
		if (!CollectionUtils.isEmpty(vntIdList)) {
			Map<Long, VehicleContextInfo> vehicleInformationByVntIds = vehicleTrackingTriggerService.getVehicleInformationByVntIds(vntIdList);
			if (!CollectionUtils.isEmpty(vehicleInformationByVntIds)) {
				// Example: codes [MTRF, null, MTRF] give true; [MTRF, other] give false.
				return vehicleInformationByVntIds.values().stream().filter(code -> code.getClientCode() != null)
						.allMatch(x -> x.getClientCode().equals("MTRF"));
			}
		}
		return false;
	}

	/**
	 * Per pilot, in order, it validates duty creation permission, creates a duty with
	 * notifications when the latest duty is missing or completed, creates the dry run without a
	 * vehicle, and refreshes the cache.
	 */
	@Override
	public void createDryRunWovFromDryRunRequestDto(PilotDryRunRequestDto requestDto) {
		log.info("createDryRunWovFromDryRunRequestDto request {}", requestDto);
		// The request's start time is overwritten with now plus REPORT_TIME_IN_MILLIS, and the
		// same time is used for all pilots in the request.
		requestDto.setStartTime(DateTime.now().plus(AllocationEnums.REPORT_TIME_IN_MILLIS.longValue()));
		for (PilotDto pilotDto : requestDto.getPilots()) {
			log.info("generating for pilot {}", pilotDto.getId());
			dutyActionValidation.validateDutyCreationPermission(pilotDto.getId());
			PilotDuty latestDuty = dutyService.getLatestDutyByUserId(pilotDto.getId());
			// An open duty is reused; only a missing or completed latest duty leads to creating a
			// new one.
			if (latestDuty == null || latestDuty.getDutyState().equals(PilotDutyState.COMPLETED))
				dutyService.createDutyAndSendNotifications(requestDto.getStartTime(), pilotDto.getId(), requestDto.getStartNode());
			DryRunWOVCreationDto creationDto = DryRunWOVCreationDto.builder()
					.pilotId(pilotDto.getId())
					.startNode(requestDto.getStartNode())
					.endNode(requestDto.getEndNode())
					.startTime(requestDto.getStartTime())
					.build();
			activityCreationService.createDryRunWithoutVehicle(creationDto);
			pilotPoolCacheService.update(pilotDto.getId());
		}

	}

	@Override
	public List<SectionDto> getSectionsOfActivitiesCompletedInBewteen(Long startTime, Long endTime) {
		return pilotActivityCustomRepository.findSectionDtosOfActivitiesInDuration(startTime, endTime);
	}

	@Override
	public List<PilotActivity> findByStartNodeIdAndStartNodeTypeAndEndNodeIdAndEndNodeTypeAndActualCompletionTimeBetweenAndIsActiveIsTrue(
			Long startNodeId,
			NodeType startNodeType,
			Long endNodeNodeId,
			NodeType endNodeType,
			DateTime actualCompletionTimestampLowerLimit,
			DateTime actualCompletionTimestampUpperLimit) {
		return pilotActivityRepository.findByStartNodeIdAndStartNodeTypeAndEndNodeIdAndEndNodeTypeAndActualCompletionTimeBetweenAndIsActiveIsTrue(
				startNodeId,
				startNodeType,
				endNodeNodeId,
				endNodeType,
				actualCompletionTimestampLowerLimit,
				actualCompletionTimestampUpperLimit);
	}

	@Override
	public List<PilotActivity> getDryRunWoVActivitiesFromNode(DateTime startTimestamp, DateTime endTimestamp, NodeDto nodeDto) {
		return pilotActivityRepository.findByStartNodeIdAndStartNodeTypeAndVehicleNumberIsNullAndIsActiveIsTrueAndActivityStatusAndExpectedStartTimestampBetween(
				nodeDto.getNodeId(), nodeDto.getNodeType(), ActivityStatus.PLANNED, startTimestamp, endTimestamp);
	}

	/**
	 * Builds the DTO with one user lookup for the pilot; the role is supplied by the caller, not
	 * read from plans.
	 */
	@Override
	public PilotActivityCommonDto convertToActivityDto(PilotActivity activity, PilotRole pilotRole) {
		return new PilotActivityCommonDto(
				activity.getId(),
				new BasicPilotInfoDTO(userService.findById(activity.getPilotId()),
						pilotRole, activity.getDrivingPilot()),
				activity.getStartNode(),
				activity.getEndNode(),
				activity.getActivityStatus(),
				activity.getActualStartTimestamp(),
				activity.getActualCompletionTime(),
				activity.getExpectedStartTimestamp());
	}

	/**
	 * Among non-dry-run plans on the tracking, those at sequence 0 are outgoing and those at max
	 * sequence incoming. For each side, the first plan whose activity is driving gives the
	 * activity; either side may be null.
	 */
	@Override
	public InOutDrivingActivityDto getInOutDrivingActivity(Long vntId) {
		List<PilotActivityPlan> plans = activityPlanService.getActivityPlansForTrackingIdIn(Collections.singleton(vntId));
		// A plan with both sequence 0 and max sequence would count on both sides.
		List<PilotActivityPlan> incomingOutGoingPlans = plans.stream()
				.filter(x -> !PilotRole.DRY_RUN.equals(x.getPilotRole()) && (x.getNodeSequence()==0 || x.getNodeSequence().equals(x.getMaxSequence())))
				.collect(Collectors.toList());
		List<Long> activityIds = incomingOutGoingPlans.stream().map(PilotActivityPlan::getPilotActivityId).collect(Collectors.toList());
		List<PilotActivity> activityList = getByIdList(activityIds);
		Map<Long, PilotActivity> activityIdToActivityMap = activityList.stream().collect(Collectors.toMap(PilotActivity::getId, Function.identity()));
		Set<Long> drivingActivityIds = activityList.stream().filter(x -> Boolean.TRUE.equals(x.getDrivingPilot()))
				.map(PilotActivity::getId).collect(Collectors.toSet());

		List<PilotActivityPlan> incomingPlans = incomingOutGoingPlans.stream().filter(x -> x.getNodeSequence().equals(x.getMaxSequence())).collect(Collectors.toList());
		List<PilotActivityPlan> outGoingPlans = incomingOutGoingPlans.stream().filter(x -> x.getNodeSequence().equals(0)).collect(Collectors.toList());

		List<PilotActivityPlan> incomingDrivingPlans = incomingPlans.stream().filter(x -> drivingActivityIds.contains(x.getPilotActivityId())).collect(Collectors.toList());
		List<PilotActivityPlan> outGoingDrivingPlans = outGoingPlans.stream().filter(x -> drivingActivityIds.contains(x.getPilotActivityId())).collect(Collectors.toList());

		// Plan order decides the pick when several driving activities exist on one side.
		PilotActivityPlan incomingPlan = !CollectionUtils.isEmpty(incomingDrivingPlans) ? incomingDrivingPlans.get(0) : null;
		PilotActivityPlan outGoingPlan = !CollectionUtils.isEmpty(outGoingDrivingPlans) ? outGoingDrivingPlans.get(0) : null;

		PilotActivity incomingActivity = null != incomingPlan ? activityIdToActivityMap.get(incomingPlan.getPilotActivityId()) : null;
		log.info("Incoming activity {}", incomingActivity);
		PilotActivity outGoingActivity = null != outGoingPlan ? activityIdToActivityMap.get(outGoingPlan.getPilotActivityId()) : null;
		log.info("Outgoing activity {}", outGoingActivity);

		return new InOutDrivingActivityDto(vntId, incomingActivity, outGoingActivity);

	}

	@Override
	public List<PilotActivity> getIncomingPilotsOnVnt(Long vntId) {
		List<PilotActivityPlan> plans = activityPlanService.getActivityPlansForTrackingIdAndSeqIsMaxSeq(Collections.singletonList(vntId));
		List<Long> activityIds = plans.stream().map(PilotActivityPlan::getPilotActivityId).collect(Collectors.toList());
		return getByIdList(activityIds);
	}

	/**
	 * Allowed when the pilot holds a planned or in-progress activity on the vehicle, or otherwise
	 * when the cache shows the pilot currently at a client warehouse. A null pilot id gives false.
	 */
	@Override
	public boolean isPilotEmergencyAdvanceAllowed(Long pilotId, String vehicleNumber) {
		if(null == pilotId)
			return false;
		if(!isPilotActivityInProgressOrPlannedForVehicleNumber(pilotId, vehicleNumber)) {
			PilotCacheObject pilotCacheObject = pilotPoolCacheService.get(pilotId, true);
			return null != pilotCacheObject && null != pilotCacheObject.getCurrentNodeDto() && NodeType.CLIENT_WAREHOUSE.equals(pilotCacheObject.getCurrentNodeDto().getNodeType());
		}
		return true;
	}

  /**
   * All arguments are required; the most recently updated matching active activity is returned.
   */
  @Override
  public PilotActivity getLatestActivity(
      @NonNull ActivityType activityType,
      @NonNull Long pilotId,
      @NonNull NodeDto startNode,
      @NonNull NodeType endNodeType) {
    return pilotActivityRepository
        .findTopByPilotIdAndActivityTypeAndStartNodeIdAndStartNodeTypeAndEndNodeTypeAndIsActiveIsTrueOrderByLastUpdatedTimestampDesc(
            pilotId, activityType, startNode.getNodeId(), startNode.getNodeType(), endNodeType);
  }

  /**
   * The latest by actual start among earlier ids of the duty in the given status.
   */
  @Override
  public PilotActivity getPreviousActivity(
      Long pilotDutyId, Long id, ActivityStatus activityStatus) {
    return pilotActivityRepository
        .findTopByPilotDutyIdAndIsActiveTrueAndIdLessThanAndActivityStatusOrderByActualStartTimestampDesc(
            pilotDutyId, id, activityStatus);
  }

  /**
   * Groups each activity's start-end pair under its pilot trip id, keeping the list order within
   * each trip.
   */
  @Override
  public Map<Long, List<Pair<NodeDto, NodeDto>>> getTripIdToSectionListMap(
      List<PilotActivity> activities) {
    return activities
        .stream()
        .collect(
            Collectors.groupingBy(
                PilotActivity::getPilotTripId,
                Collectors.mapping(
                    pa -> Pair.of(pa.getStartNode(), pa.getEndNode()), Collectors.toList())));
  }

  /**
   * A null duty gives false with a debug log; otherwise the chat bot check runs on the duty's last
   * completed activity when the duty state allows it.
   */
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

  /**
   * Sorts the duty's active completed activities by actual completion and returns the last; a null
   * duty or no completed activities gives null.
   */
  @Override
  public PilotActivity getLastCompletedActivity(PilotDuty duty) {
    if (Objects.nonNull(duty)) {
      List<PilotActivity> pilotActivities =
          getPilotActivitiesByDutyAndStatusIn(
              duty.getId(), Collections.singletonList(ActivityStatus.COMPLETED));
      // Sorted in place before the emptiness check; sorting an empty list is harmless.
      pilotActivities.sort(Comparator.comparing(PilotActivity::getActualCompletionTime));
      if (!CollectionUtils.isEmpty(pilotActivities)) {
        return pilotActivities.get(pilotActivities.size() - 1);
      }
    }
    return null;
  }

  private boolean InProgressActivityExists(PilotDuty duty) {
    List<PilotActivity> pilotActivities =
        getPilotActivitiesByDutyAndStatusIn(
            duty.getId(), Collections.singletonList(ActivityStatus.IN_PROGRESS));
    return !CollectionUtils.isEmpty(pilotActivities);
  }

  /**
   * Publishes the activity's duty, pilot, vehicle, nodes and starting tracking to the expense
   * management service as an ActivityStartCashlessEvent.
   */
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

    // Matches completed activities whose actual completion lies between the window start and the
    // reference time, with the section's exact start and end nodes.
    List<ActivityInfoDto> retVal = new ArrayList<>();
    NodeDto startNode = sectionDto.getSourceNode();
    NodeDto destinationNode = sectionDto.getDestinationNode();
    if (days != null) {
      // The window starts the given days before the reference time. For example, days=7 covers
      // the seven days up to the reference time. A null days returns an empty list.
      DateTime windowStartTimestamp = referenceTimestamp.minusDays(days);
      List<PilotActivity> activities =
          pilotActivityRepository
              .findByActualCompletionTimeBetweenAndStartNodeIdAndStartNodeTypeAndEndNodeIdAndEndNodeTypeAndIsActiveIsTrue(
                  windowStartTimestamp,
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

  /**
   * Schedules an AllocationChangeEvent for the tracking at now plus the event type's execution
   * delay; a scheduling failure is logged with the message only.
   */
  @Override
  public void createAllocationChangeEvent(Long vntId) {
    AllocationChangeEvent event = AllocationChangeEvent.builder().vntId(vntId).build();
    // The delay is taken from the event class and added in milliseconds as an int.
    event.setScheduledTimestamp(
        DateTime.now()
            .plusMillis(AllocationChangeEvent.getExecutionDelayInMillis().intValue()));
    try {
      commandExecutor.command(event, true);
    } catch (SchedulerException e) {
      log.error("failed to command event :  {}, error :  {}", event, e.getMessage());
    }
  }

  /**
   * Maps each plan id to its activity, loading all activities in one query; plans that share an
   * activity map to the same object. An empty or null plan list gives an empty map.
   */
  @Override
  public Map<Long, PilotActivity> getPlanIdToActivityMap(List<PilotActivityPlan> plans) {
    if (CollectionUtils.isEmpty(plans)) {
      return new HashMap<>();
    }
    Map<Long, Long> planIdToActivityIdMap =
        plans
            .stream()
            .collect(
                Collectors.toMap(PilotActivityPlan::getId, PilotActivityPlan::getPilotActivityId));
    // Activity ids come from the plan map's values, so a shared activity id is passed more than
    // once.
    Map<Long, PilotActivity> activityIdToActivityMap =
        getByIdList(new ArrayList<>(planIdToActivityIdMap.values()))
            .stream()
            .collect(Collectors.toMap(PilotActivity::getId, Function.identity()));
    Map<Long, PilotActivity> retVal = new HashMap<>();
    planIdToActivityIdMap.forEach(
        (planId, activityId) -> {
          PilotActivity activity = retVal.put(planId, activityIdToActivityMap.get(activityId));
        });

    return retVal;
  }

  @Override
  public List<PilotActivity> getInactiveActivitiesForDutyId(Long pilotDutyId) {
    return pilotActivityRepository.findByPilotDutyIdAndIsActiveIsFalse(pilotDutyId);
  }

  /**
   * The planned active activity with the lowest id, meaning the earliest created.
   */
  @Override
  public PilotActivity getFirstPlannedActivity(Long pilotId) {
    return pilotActivityRepository.findTopByPilotIdAndActivityStatusAndIsActiveTrueOrderByIdAsc(
        pilotId, ActivityStatus.PLANNED);
  }

  /**
   * Requires both actual start and actual completion; otherwise it logs and returns null without
   * calling the distance service.
   */
  @Override
  public DistanceCoveredDto getDistanceCoveredOnActivity(PilotActivity activity) {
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

  /**
   * The distance per activity is the trip-history distance times the role multiplier, using any
   * non-null role among its plans. Activities without plans or without a history distance are left
   * out. Example: 100 as DOUBLE_DRIVER on a vehicle gives 50; as DRY_RUN without a vehicle it
   * gives 70.
   */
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
            // Both sources must know the activity; a missing one leaves no entry rather than a
            // zero.
            if (planMap.containsKey(x.getId())
                && activityIdToDistanceMapTripHistory.containsKey(x.getId())) {
              // Any non-null plan role is taken; plans of one activity are expected to share a
              // role.
              Optional<PilotRole> role =
                  planMap
                      .get(x.getId())
                      .stream()
                      .filter(activityPlan -> activityPlan.getPilotRole() != null)
                      .map(PilotActivityPlan::getPilotRole)
                      .findAny();
              if (role.isPresent()) {
                // A vehicle is considered allotted when the vehicle number is non-empty.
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
   * With a vehicle: PRIMARY 1.0, DOUBLE_DRIVER 0.5, DRY_RUN 0.7, and any other role 0.0 with an
   * error log. Without a vehicle, only DRY_RUN earns 0.7 and every other role gets 0.0 without a
   * log.
   */
  static double getRoleMultiplier(PilotRole role, boolean isVehicleAlloted) {

    // Package-private and static, so it can be called without a service instance.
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
      // Example: a PRIMARY role without a vehicle gives 0.0.
      switch (role) {
        case DRY_RUN:
          return 0.7;
        default:
          return 0.0;
      }
    }
  }

  /**
   * The starting tracking is the first active plan's tracking id; a null id or no active plans
   * gives null.
   */
  @Override
  public Long getStartVntOfActivity(Long activityId) {
    log.info("Checking for start vnt for activity:{}", activityId);
    if (null == activityId) {
      return null;
    }
    List<PilotActivityPlan> activePlans = activityPlanService.findAllActivePlanByPilotActivityId(activityId);
    PilotActivityPlan startNodeActivityPlan =
        CollectionUtils.isEmpty(activePlans) ? null : activePlans.get(0);
    if (null == startNodeActivityPlan) {
      log.info("failed to fetch activity plan for activity id :{}", activityId);
      return null;
    }
    return startNodeActivityPlan.getVehicleNodeTrackingId();
  }

  /**
   * Underscores become spaces in non-pitstop names, while pitstop names keep them. Example:
   * warehouse "ABC_DEPOT" to pitstop "P_1" gives "ABC DEPOT -> P_1".
   */
  @Override
  public String getActivitySequenceFromPilotActivity(PilotActivity activity) {

    String startNode =
        primeNodeService.getDisplayStringFromTypeAndId(
            activity.getStartNodeType(), activity.getStartNodeId());
    String endNode =
        primeNodeService.getDisplayStringFromTypeAndId(
            activity.getEndNodeType(), activity.getEndNodeId());

    // Start and end are cleaned independently by their own node types.
    if (!activity.getStartNodeType().equals(NodeType.PITSTOP)) {
      startNode = startNode.replaceAll("_", " ");
    }
    if (!activity.getEndNodeType().equals(NodeType.PITSTOP)) {
      endNode = endNode.replaceAll("_", " ");
    }

    return startNode + " -> " + endNode;
  }

  /**
   * Unlike getActivitySequenceFromPilotActivity, underscores are removed without a space and for
   * every node type: "P_1" becomes "P1".
   */
  @Override
  public String getNodeNameFromNodeTypeAndNodeId(NodeType nodeType, Long nodeId) {
    String node = primeNodeService.getDisplayStringFromTypeAndId(nodeType, nodeId);
    node = node.replaceAll("_", "");
    return node;
  }

  @Override
  public Boolean isPilotOnVehicleAtTime(
      Long pilotId, String vehicleNumber, DateTime checkTimeStamp) {
    // Checks in steps. An activity on the vehicle spanning the time gives true. Otherwise the last
    // activity completed before the time must be on the same vehicle and not end at a pitstop, and
    // any next activity must be on the same vehicle. A warehouse end then defers to the duty
    // state, and finally a shared trip id between previous and next decides; with no next trip id
    // the answer is true.
    if (null == pilotId || StringUtils.isEmpty(vehicleNumber)) {
      log.info("pilotId or vehicleNumber  can not be empty {}, {}", pilotId, vehicleNumber);
      return false;
    }

    // A null check time means now.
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
    // With no earlier completed activity, the pilot is not on the vehicle.
    if (null == previousPilotActivity) {
      log.info("unable to get pilot previous activity.");
      return false;
    }
    // Only the previous activity's vehicle is compared here; an unrelated vehicle gives false.
    if (!vehicleNumber.equals(previousPilotActivity.getVehicleNumber())) {
      log.info(
          "Previous activity's vehicle number is different. {}-{}-{}",
          previousPilotActivity.getId(),
          previousPilotActivity.getVehicleNumber(),
          vehicleNumber);
      return false;
    }
    // Ending at a pitstop means the pilot left the vehicle there.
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
    // A next activity on another vehicle means the pilot moved on, so the result is false.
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
      // Only a warehouse end reaches the duty check; the duty is looked up by the previous
      // activity's duty id.
      Long pilotPreviousDutyId = previousPilotActivity.getPilotDutyId();
      PilotDuty pilotPreviousDuty = dutyService.getActiveDuty(pilotPreviousDutyId);
      if (null != pilotPreviousDuty) {
        switch (pilotPreviousDuty.getDutyState()) {
          case IN_PROGRESS:
            log.info("Previous Activity Duty is in progress. {}", pilotPreviousDuty.getId());
            return true;
          case COMPLETED:
            // Example: a completed duty whose previous and next activities share trip 9 gives
            // true; a next activity on trip 10 gives false.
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
    // The given activity is excluded. Among the rest, the first plan at node sequence 0 with role
    // PRIMARY names the activity, which is returned only if it is active.
    List<PilotActivity> pilotActivities =
        pilotAppActivityService.getCoPilotActivities(activityId);

    // Excluding the given id means it can never return itself.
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

    // Plans for all co-pilot activities are loaded in one call.
    List<PilotActivityPlan> pilotActivityPlans =
        activityPlanService.findAllActivePlanByPilotActivityIdIn(pilotActivityIds);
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
    // Plan order decides which activity wins when several PRIMARY plans exist.
    Long pilotActivityId = pilotActivityIdList.get(0);
    return pilotActivityRepository.findByIdAndIsActiveIsTrue(pilotActivityId);
  }

  /**
   * An empty duty list returns an empty list; otherwise the start time in millis is a strict lower
   * bound on expected start.
   */
  @Override
  public List<PilotActivity> getPilotActivitiesByStatusInAndDutyIdInAndExpectedStartTimeGreaterThan(
      List<ActivityStatus> activityStatuses, List<Long> dutyIds, Long startTime) {
    if (CollectionUtils.isEmpty(dutyIds)) {
      return new ArrayList<>();
    }
    // Active activities only, with statuses passed as enums.
    return pilotActivityRepository
        .findByActivityStatusInAndPilotDutyIdInAndExpectedStartTimestampGreaterThanAndIsActiveIsTrue(
            activityStatuses, dutyIds, new DateTime(startTime));
  }

  @Override
  public Map<Long, PilotActivity> getPilotActivitiesEndingAtNodeForDutyIds(
      Map<Long, PilotDuty> activityIdToDutyMap, List<String> activityStatuses,
      Map<Long, PilotActivity> activityIdToActivityMap) {
    // Duties are de-duplicated before one repository call. Activities missing from the activity
    // map, null duties and duties without activities get no entry. Example: activity X starts at
    // node N at 14:00 while its duty holds A ending at N at 12:00 and B at 13:30, so X maps to B.
    Map<Long, PilotActivity> activityIdToPreviousActivityMap = new HashMap<>();
    // Null duties are dropped before collecting ids.
    List<Long> dutyIds = activityIdToDutyMap.values().stream().filter(Objects::nonNull)
        .map(PilotDuty::getId).distinct().collect(Collectors.toList());
    if (CollectionUtils.isEmpty(dutyIds)) {
      return activityIdToPreviousActivityMap;
    }
    // Statuses are strings here because this repository query takes names.
    Map<Long, List<PilotActivity>> dutyIdToActivitiesMap = pilotActivityRepository
        .findByActivityStatusInAndDutyIdIn(activityStatuses, dutyIds).stream()
        .collect(groupingBy(PilotActivity::getPilotDutyId));
    activityIdToDutyMap.forEach((activityId, duty) -> {
      PilotActivity activity = activityIdToActivityMap.get(activityId);
      if (null == activity || null == duty || !dutyIdToActivitiesMap.containsKey(duty.getId())) {
        return;
      }
      // The latest activity of the duty that ends where this one starts, no later than its start.
      dutyIdToActivitiesMap.get(duty.getId()).stream()
          .filter(x -> !x.getId().equals(activityId)
              && activity.getStartNode().equals(x.getEndNode())
              && null != x.getExpectedCompletionTimestamp()
              && !x.getExpectedCompletionTimestamp().isAfter(activity.getExpectedStartTimestamp()))
          .max(Comparator.comparing(PilotActivity::getExpectedCompletionTimestamp))
          .ifPresent(previous -> activityIdToPreviousActivityMap.put(activityId, previous));
    });
    return activityIdToPreviousActivityMap;
  }

  @Override
  public PilotActivity findFirstActivityByDutyIdAndStartNodeAndStatus(Long dutyId, NodeDto startNode,
      ActivityStatus activityStatus) {
    return pilotActivityRepository
        .findTopByPilotDutyIdAndStartNodeIdAndStartNodeTypeAndActivityStatusAndIsActiveIsTrueOrderByExpectedStartTimestampAsc(
            dutyId, startNode.getNodeId(), startNode.getNodeType(), activityStatus);
  }

  /**
   * Sets the dry-run flag on the caller's DTO in place and then delegates the pilot update to the
   * creation service.
   */
  @Override
  public void updateTripPilots(PilotManagementTripDto pilotManagementTripDto,
      boolean isTripPlacementDryRun) throws Exception {
    pilotManagementTripDto.setTripPlacementDryRun(isTripPlacementDryRun);
    activityCreationService.updateTripPilotsV2(pilotManagementTripDto);
  }

}
