/*
 * Manages the life of pilot duty records: a duty is created PLANNED, accepted, started as
 * IN_PROGRESS and ended as COMPLETED, or it is deactivated with a deletion reason rather than
 * removed from the table. Each state change saves the duty, refreshes the pilot's entry in
 * PilotPoolCacheService and often schedules a follow-up event through CommandExecutor (duty
 * creation, auto check-in, duty start, duty end, penalties); the matching handleEvent methods here
 * pick that work up later. For nodes in AllocationEnums.HUBS_FOR_V2, creation, acceptance and
 * deletion also drive the matching service, IVR events and allocation change logs. Every call into
 * the @Locks methods goes through getSpringProxy rather than a plain this-call. The rest are
 * repository lookups, batch repairs of rest durations and leaves, and a temperature check that can
 * end a duty and place a forced leave.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.athena.utility.dto.NodeEventDto;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.enums.PilotState;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.eda.service.CommandExecutor;
import com.dortavik.prime.tracking.pilot.common.algorithm.PilotTripMatching.TrackingDetail;
import com.dortavik.prime.tracking.pilot.common.annotation.Lock;
import com.dortavik.prime.tracking.pilot.common.annotation.Locks;
import com.dortavik.prime.tracking.pilot.common.annotations.ParamLoggable;
import com.dortavik.prime.tracking.pilot.common.constants.DutyConstant;
import com.dortavik.prime.tracking.pilot.common.context.UserContext;
import com.dortavik.prime.tracking.pilot.common.converter.PilotDutyConverter;
import com.dortavik.prime.tracking.pilot.common.dto.PilotDutyDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotActionRequestDTO;
import com.dortavik.prime.tracking.pilot.common.dto.events.cashless.DutyEndCashlessEvent;
import com.dortavik.prime.tracking.pilot.common.dto.events.cashless.TripNodeDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.PilotDto;
import com.dortavik.prime.tracking.pilot.common.enums.DutyDeletionReason;
import com.dortavik.prime.tracking.pilot.common.enums.HistoryTriggerSource;
import com.dortavik.prime.tracking.pilot.common.enums.LeaveConstants;
import com.dortavik.prime.tracking.pilot.common.enums.LeaveStatus;
import com.dortavik.prime.tracking.pilot.common.enums.LeaveType;
import com.dortavik.prime.tracking.pilot.common.enums.PilotAppNotificationType;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.enums.PilotLeaveReason;
import com.dortavik.prime.tracking.pilot.common.enums.UserRole;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityAction;
import com.dortavik.prime.tracking.pilot.common.enums.erp.OnBoardingType;
import com.dortavik.prime.tracking.pilot.common.enums.lockspace.LockNamespace;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.exception.PilotDutyException;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidActionException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotCovidDetails;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTrip;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.model.mysql.leave.PilotLeave;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.PilotDutyRepository;
import com.dortavik.prime.tracking.pilot.common.restclient.IPrimeRestClient;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.AsyncLazyService;
import com.dortavik.prime.tracking.pilot.common.service.ChronosService;
import com.dortavik.prime.tracking.pilot.common.service.DriverErpService;
import com.dortavik.prime.tracking.pilot.common.service.DutyActionService;
import com.dortavik.prime.tracking.pilot.common.service.DutyActionValidation;
import com.dortavik.prime.tracking.pilot.common.service.DutyReportingEvent;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.service.IvrService;
import com.dortavik.prime.tracking.pilot.common.service.LeaveService;
import com.dortavik.prime.tracking.pilot.common.service.PilotActionService;
import com.dortavik.prime.tracking.pilot.common.service.PilotAllocationChangeLogService;
import com.dortavik.prime.tracking.pilot.common.service.PilotAutoCheckInEvent;
import com.dortavik.prime.tracking.pilot.common.service.PilotAvailabilityService;
import com.dortavik.prime.tracking.pilot.common.service.PilotCovidDetailsService;
import com.dortavik.prime.tracking.pilot.common.service.PilotNextCallService;
import com.dortavik.prime.tracking.pilot.common.service.PilotPenaltyService;
import com.dortavik.prime.tracking.pilot.common.service.PilotRestService;
import com.dortavik.prime.tracking.pilot.common.service.PilotTrackingLeaveService;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripService;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.cashless.ExpenseManagementService;
import com.dortavik.prime.tracking.pilot.common.service.events.PayoutEventGenerator;
import com.dortavik.prime.tracking.pilot.common.service.payout.bonus.DetentionBonusService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.PayoutConstant;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.enums.AllocationEnums;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.MatchingResponse;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.MatchingService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.PilotPoolCacheService;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.DutyCreationEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.DutyEndEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.DutyStartEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.PilotInEvent;
import com.dortavik.prime.tracking.pilot.common.util.Constants;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * Most methods change the PilotDuty they are given in place and then save it, so callers keep
 * seeing the new state on the object they already hold.
 */
@Service
public class DutyServiceImpl implements DutyService {

  private static final Logger log = LoggerFactory.getLogger(DutyServiceImpl.class);

  @Autowired private PilotDutyRepository pilotDutyRepository;

  @Autowired private UserService userService;

  @Autowired @Lazy private HubService hubService;

  @Autowired private PilotAvailabilityService pilotAvailabilityService;

  /**
   * Reference to this same service as a Spring bean; calls made through it, such as findOne and
   * createDutyAndSendNotifications, go through whatever proxy Spring wraps around the class, which
   * a direct call on this skips.
   */
  @Autowired private DutyService dutyService;

  @Autowired private PilotRestService pilotRestService;

  @Lazy
  @Autowired
  private AsyncLazyService asyncLazyService;

  @Autowired private ActivityService activityService;

  @Autowired private DutyActionValidation dutyActionValidation;

  @Autowired private PilotPenaltyService pilotPenaltyService;

  @Autowired private LeaveService leaveService;

  @Autowired private PrimePropertyService primePropertyService;

  @Autowired private PilotPoolCacheService pilotPoolCacheService;

  @Autowired private MatchingService matchingService;

  @Autowired private CommandExecutor commandExecutor;

  @Autowired private IvrService ivrService;

  @Autowired private PilotNextCallService pilotNextCallService;

  @Autowired private DetentionBonusService detentionBonusService;

  @Autowired private PilotAllocationChangeLogService pilotAllocationChangeLogService;
  @Autowired private @Lazy DutyActionService dutyActionService;
  @Autowired private ChronosService chronosService;
  @Autowired private ApplicationContext applicationContext;
  @Autowired private PilotTrackingLeaveService pilotTrackingLeaveService;
  @Autowired private PilotActionService pilotActionService;

  /**
   * Base URL for the node-detection lookup in isPilotAlreadyIn, read from configuration at
   * startup.
   */
  @Value("${gps.athena.base.url}")
  private String gpsAthenaBaseUrl;

  @Autowired private IPrimeRestClient primeRestClient;
  @Autowired private PilotTripService pilotTripService;
  @Autowired private ActivityPlanService activityPlanService;
  @Autowired private PilotDutyConverter pilotDutyConverter;
  @Autowired private DriverErpService driverErpService;
  @Autowired private @Lazy PayoutEventGenerator payoutEventGenerator;

  @Autowired private ExpenseManagementService expenseManagementService;

  @Autowired private PilotCovidDetailsService pilotCovidDetailsService;

  private DutyService getSpringProxy() {
    return applicationContext.getBean(this.getClass());
  }

  /**
   * Builds a duty that is already running: it is created PLANNED with notifications, accepted with
   * isDutyReset TRUE, which skips the V2 penalty and report-time logic and the auto check-in
   * event, and then started, which moves it to IN_PROGRESS. The start time is used both as the
   * expected report time and as the action time, so the late-report penalty check in
   * processDutyStart does not trigger.
   */
  @Override
  public PilotDuty createAndSaveNewInProgressPilotDuty(
      Long pilotId, NodeDto nodeDto, DateTime startTime) {
    PilotDuty duty = createDutyAndSendNotifications(startTime, pilotId, nodeDto);
    getSpringProxy().processDutyAccept(duty, startTime, Boolean.TRUE);
    processDutyStart(duty, startTime);
    return duty;
  }

  @Override
  public List<PilotDuty> getLatestDutyForPilotIdsAndDutyStates(
      List<Long> allPilotIds, List<PilotDutyState> dutyStates) {
    // CollectionUtils.isEmpty also treats null as empty, so a null or empty list of pilots or
    // states returns an empty list without running a query.
    if (CollectionUtils.isEmpty(allPilotIds) || CollectionUtils.isEmpty(dutyStates)) {
      return new ArrayList<>();
    }
    // The repository query takes state names as strings, so each enum is passed by name().
    List<String> dutyStateStrings =
        dutyStates.stream().map(Enum::name).collect(Collectors.toList());
    return pilotDutyRepository.findLatestDutyForPilotIdInAndDutyStateIn(
        allPilotIds, dutyStateStrings);
  }

  @Override
  public Map<Long, PilotDuty> getLatestDutyOfDutyStateForPilotIdIn(
      List<Long> allPilotIds, List<PilotDutyState> dutyStates) {
    if (CollectionUtils.isEmpty(allPilotIds) || CollectionUtils.isEmpty(dutyStates)) {
      return new HashMap<>();
    }
    List<String> dutyStateStrings =
        dutyStates.stream().map(Enum::name).collect(Collectors.toList());
    List<PilotDuty> latestDuties =
        pilotDutyRepository.findLatestDutyOfDutyStateForPilotIdIn(allPilotIds, dutyStateStrings);
    // Collectors.toMap throws IllegalStateException if the query returns two duties for the same
    // pilot, so this relies on the query giving at most one latest duty per pilot.
    return latestDuties.stream().collect(Collectors.toMap(PilotDuty::getPilotId, x -> x));
  }

  @Override
  public List<PilotDuty> getByPilotsOnDutyBetweenAndReportingNode(
      NodeDto nodeDto, List<Long> pilotIds, DateTime startTime, DateTime endTime) {
    // Queries the repository in batches of 50 pilot ids. For example, 120 ids give (120 + 49) / 50
    // = 3 batches covering indexes 0–49, 50–99 and 100–119; an empty list gives zero batches and
    // an empty result. The node and the time window are the same for every batch, and results are
    // appended in batch order.
    List<PilotDuty> duties = new ArrayList<>();
    int pageSize = 50;
    List<List<Long>> pilotIdBatches =
        IntStream.range(0, (pilotIds.size() + pageSize - 1) / pageSize)
            .mapToObj(i -> pilotIds.subList(i * pageSize, Math.min(pageSize * (i + 1), pilotIds.size())))
            .collect(Collectors.toList());
    for (List<Long> pilotIdBatch : pilotIdBatches) {
      log.info("pilotIdBatch size {}", pilotIdBatch.size());
      duties.addAll(
              pilotDutyRepository.findByPilotsOnDutyBetweenAndReportingNode(
                      nodeDto.getNodeId(), nodeDto.getNodeType().name(),
                      pilotIdBatch, startTime.getMillis(), endTime.getMillis()));
    }
    return duties;
  }

  @Override
  public PilotDuty getLastDutyByPilotIdAndStatusIn(Long pilotId, PilotDutyState dutyState) {
    return pilotDutyRepository.findLastDutyByPilotIdAndStatusIn(pilotId, dutyState.name());
  }

  /**
   * Maps each pilot to the id of their latest duty in the given states. Pilots without such a duty
   * are absent from the map, and a duplicate pilot in the query result makes toMap throw
   * IllegalStateException.
   */
  @Override
  public Map<Long, Long> getPilotIdToLatestDutyIdMap(
      List<Long> pilotIds, List<PilotDutyState> dutyStates) {
    List<PilotDuty> pilotIdToDutyList = getLatestDutyForPilotIdsAndDutyStates(pilotIds, dutyStates);
    Map<Long, Long> retVal = new HashMap<>();
    if (CollectionUtils.isEmpty(pilotIdToDutyList)) {
      return retVal;
    }
    retVal =
        pilotIdToDutyList
            .stream()
            .collect(Collectors.toMap(PilotDuty::getPilotId, PilotDuty::getId));
    return retVal;
  }

  /**
   * Returns the active duty with the highest id for the pilot, or null when the pilot has no
   * active duty; "latest" here means most recently inserted, not latest by report time.
   */
  @Override
  public PilotDuty getLatestDutyByUserId(Long pilotId) {
    return pilotDutyRepository.findTop1ByPilotIdAndIsActiveOrderByIdDesc(pilotId, Boolean.TRUE);
  }

  @Override
  public List<PilotDuty> getAllDutyForUserId(Long pilotId, int start, int count) {
    // start and count are passed straight to the repository as the paging window for duties
    // ordered by expected report time.
    return pilotDutyRepository.findAllDutyForPilotIdOrderByExpectedReportTime(pilotId,start,count);
  }

  @Override
  public List<PilotDuty> getPilotDutiesById(List<Long> dutyIdList) {
    // Null ids are dropped before the lookup; a null list, an empty list or one holding only nulls
    // returns an empty list without a query.
    List<PilotDuty> pilotDutyList = new ArrayList<>();
    if (!CollectionUtils.isEmpty(dutyIdList)) {
      dutyIdList = dutyIdList.stream().filter(Objects::nonNull).collect(Collectors.toList());
      if (!CollectionUtils.isEmpty(dutyIdList)) {
        pilotDutyList = pilotDutyRepository.findAllById(dutyIdList);
      }
    }
    return pilotDutyList;
  }

  @Override
  public List<PilotDuty> getPilotDutiesByPilotIdInAndStatusIn(
      List<Long> pilotIds, List<String> status) {
    if (CollectionUtils.isEmpty(pilotIds)) {
      return new ArrayList<>();
    }
    return pilotDutyRepository.findPilotDutiesByPilotIdInAndStatusIn(pilotIds, status);
  }

  @Override
  public List<PilotDuty> getByDutyStateInAndIsConfirmedAndReportingNodeAndIsActive(
      List<String> dutyState, Boolean isConfirmed, Long reportingNodeId, Boolean isActive) {
    // isConfirmed is unboxed here, so a null value throws NullPointerException; TRUE and FALSE
    // select two different repository queries.
    if (isConfirmed) {
      return pilotDutyRepository.findByDutyStateInAndIsConfirmedAndReportingNodeAndIsActive(
          dutyState, reportingNodeId, isActive);
    }
    return pilotDutyRepository.findByDutyStateInAndNotConfirmedAndReportingNodeAndIsActive(
        dutyState, reportingNodeId, isActive);
  }

  /**
   * Finds pilots at the hub whose planned duty is still unaccepted. Pilots cached in DUTY_SENT
   * state at the hub's node are mapped to their latest PLANNED duty id, the duties are loaded
   * through the service bean, only unconfirmed ones are kept, active users are turned into
   * PilotDtos, and each dto gets the creation time of its duty as the not-accepted-since stamp.
   */
  @Override
  public List<PilotDto> getNotAcceptedDutyPilotsAtHub(String hubCode) {
    List<PilotCacheObject> allRestingPilotState =
        pilotPoolCacheService.getPilotsAtNodeWithState(
            hubService.getNodeDto(hubCode), PilotState.DUTY_SENT);
    List<Long> allRestingPilotIds = new ArrayList<>();
    for (PilotCacheObject pilotStates : allRestingPilotState) {
      allRestingPilotIds.add(pilotStates.getPilotId());
    }

    Map<Long, Long> pilotToLastDutyIdMap =
        getPilotIdToLatestDutyIdMap(
            allRestingPilotIds, Arrays.asList(PilotDutyState.PLANNED));

    List<PilotDuty> pilotDuties =
        dutyService.getPilotDutiesById(new ArrayList<>(pilotToLastDutyIdMap.values()));

    Map<Long, PilotDuty> pilotDutyMap = new HashMap<>();
    pilotDuties.forEach(pilotDuty -> pilotDutyMap.put(pilotDuty.getPilotId(), pilotDuty));
    List<Long> pilotIds = new ArrayList<>();
    for (PilotDuty pilotDuty : pilotDuties) {
      // The contains check keeps each pilot once; a duty whose confirmation flag is null or TRUE
      // does not count as unaccepted.
      if ((!pilotIds.contains(pilotDuty.getPilotId())) && pilotDuty.getIsConfirmed() == Boolean.FALSE) {
        pilotIds.add(pilotDuty.getPilotId());
      }
    }
    List<PilotDto> pilotDtoList =
        pilotAvailabilityService.getPilotDtosFromUser(
            userService.findByIdInAndIsActive(pilotIds, true));
    // Each dto's id comes from pilotIds, which was built from pilotDuties, so pilotDutyMap holds a
    // duty for it; inactive users are already left out by findByIdInAndIsActive.
    pilotDtoList.forEach(
        pilotDto ->
            pilotDto.setNotAcceptedSinceTimeStamp(
                pilotDutyMap.get(pilotDto.getId()).getCreatedTimestamp()));
    return pilotDtoList;
  }

  @Override
  public PilotDuty findOne(Long id) {
    // Returns null rather than an empty Optional when no duty has this id, whether active or not.
    Optional<PilotDuty> optionalPilotDuty = pilotDutyRepository.findById(id);
    return optionalPilotDuty.isPresent() ? optionalPilotDuty.get() : null;
  }

  @Override
  public PilotDuty getActiveDuty(Long id) {
    // Unlike findOne, this returns null for a duty that exists but has been deactivated.
    return pilotDutyRepository.findByIdAndIsActiveIsTrue(id);
  }

  /**
   * Reacts to an activity being removed or its ETA changed. When the duty has no activities left,
   * it is hard-deleted only if it is still PLANNED, unconfirmed and its expected report time is
   * more than the freeze buffer away from now in either direction; for example, with a two-hour
   * buffer a report time three hours ahead or three hours past qualifies, while one an hour ahead
   * does not. Otherwise an unconfirmed duty's report time and reporting node are moved to match
   * its first activity. Returns TRUE only when the duty was deleted.
   */
  @Override
  public Boolean updatePilotDutyOnActivityDelete(
      PilotActivity updatedPilotActivity, String reason) {
    log.info("Updating duty on activity deletion/eta update: {}", updatedPilotActivity);
    Boolean dutyDeleted = Boolean.FALSE;
    PilotDuty pilotDuty = dutyService.findOne(updatedPilotActivity.getPilotDutyId());
    List<PilotActivity> pilotActivityList =
        activityService.getPilotActivitiesByDuty(pilotDuty.getId());
    if (CollectionUtils.isEmpty(pilotActivityList)) {
      log.info("no activity found for duty {}", pilotDuty.getId());
      if (PilotDutyState.PLANNED.equals(pilotDuty.getDutyState())
          && Math.abs(
                  pilotDuty.getExpectedReportTimestamp().getMillis() - DateTime.now().getMillis())
              > primePropertyService
                  .getValueOrDefault(PrimePropertyName.DUTY_FREEZE_BUFFER, 0L, Long.class)
              && !pilotDuty.getIsConfirmed()) {
        deletePilotDuty(pilotDuty, true, reason);
        dutyDeleted = Boolean.TRUE;
      }
    } else {
      // The first activity in the order returned by activityService drives the new report time and
      // the reporting node.
      PilotActivity activity = pilotActivityList.get(0);
      if (activity == null) {
        return false;
      }
      // Reset the ETD flag so the reporting time is derived from the reporting buffer
      activity.setIsETDCalculatedFromCurrentTime(false);
      DateTime expectedReportingTime;
      // If ETA is calculated from current time then use flag to get pilot reporting timestamp
      if (activity.getIsETDCalculatedFromCurrentTime()) {
        expectedReportingTime = activity.getExpectedStartTimestamp();
      } else {
        // For example, an expected start of 10:00 and a reporting buffer of B gives a report time
        // of 10:00 minus B; the activity's dry-run flag selects which buffer DutyConstant returns.
        expectedReportingTime =
            new DateTime(
                activity.getExpectedStartTimestamp().getMillis()
                    - DutyConstant.getDutyReportingBuffer(activity.isPlacementDryRun()));
      }
      if (!pilotDuty.getIsConfirmed()){
        // updatePilotDuty throws PilotDutyException when the duty is inactive or an approved leave
        // spans the new report time, and that exception propagates to the caller.
        updatePilotDuty(activity.getPilotDutyId(), expectedReportingTime, activity.getStartNode());
      }
    }
    return dutyDeleted;
  }

  @Override
  public List<PilotDuty> getLatestPilotDutyAndStatus(String state, String hubCode) {
    log.info("State is : " + state);
    return pilotDutyRepository.getLatestDutyAndStatus(state, hubCode);
  }

  @Override
  public List<PilotDuty> getDutiesWithReportingTimeBetweenAndPilotIdAndPilotDutyState(
      DateTime startTime, DateTime endTime, Long pilotId, PilotDutyState pilotDutyState) {
    return pilotDutyRepository
        .findByExpectedReportTimestampIsBetweenAndPilotIdAndDutyStateAndIsActiveIsTrue(
            startTime, endTime, pilotId, pilotDutyState);
  }

  @Override
  public List<PilotDuty> findByIdInAndIsActiveIsTrue(List<Long> restPilotLastDutyIds) {
    return pilotDutyRepository.findByIdInAndIsActiveIsTrue(restPilotLastDutyIds);
  }

  /**
   * Returns the instance passed in, not the entity returned by the repository, so callers keep
   * working on the same object they changed.
   */
  private PilotDuty save(PilotDuty pilotDuty) {
    PilotDuty duty = pilotDutyRepository.save(pilotDuty);
    log.info("duty saved/modified {}", duty);
    return pilotDuty;
  }

  private List<PilotDuty> save(List<PilotDuty> duties) {
    return pilotDutyRepository.saveAll(duties);
  }

  @Override
  public List<PilotDuty> getDutiesBetween(DateTime start, DateTime end) {
    return pilotDutyRepository.findByCreatedTimestampBetween(start, end);
  }

  @Override
  public List<PilotDuty> getDutiesBetweenForPilots(
      DateTime start, DateTime end, List<Long> pilotIds) {
    // A null or empty pilot list widens the search to duties of all pilots created in the window,
    // not to none.
    if (CollectionUtils.isEmpty(pilotIds)) {
      return getDutiesBetween(start, end);
    }
    return pilotDutyRepository.findByCreatedTimestampBetweenAndPilotIdIn(start, end, pilotIds);
  }

  @Override
  public List<PilotDuty> getDutiesCompletedBetweenForPilotIds(
      DateTime start, DateTime end, List<Long> pilotIds) {

    // Only active duties count, and the window is matched on actual completion time, so duties
    // that are still open are never returned.
    return pilotDutyRepository.findByActualCompletionTimestampBetweenAndPilotIdInAndIsActiveTrue(
        start, end, pilotIds);
  }

  @Override
  public List<PilotDuty> getDutiesClosedBetween(DateTime startTime, DateTime endTime) {
    return pilotDutyRepository.findByActualCompletionTimestampBetweenAndIsActiveIsTrue(
        startTime, endTime);
  }

  @Override
  public PilotDuty getLatestDutiesCompletedAfterAndPilotIdnAndStatus(
      DateTime startTime, Long pilotId, PilotDutyState dutyState) {
    return pilotDutyRepository
        .findTop1ByPilotIdAndActualCompletionTimestampGreaterThanAndDutyStateAndIsActiveIsTrue(
            pilotId, startTime, dutyState);
  }

  @Override
  public Map<Long, List<PilotDuty>> getDutiesByCreatedTimestampBetween(
      DateTime startTime, DateTime endTime) {
    List<PilotDuty> dutyCreatedBetween =
        pilotDutyRepository.findByCreatedTimestampBetween(startTime, endTime);
    // Groups the duties created in the window by pilot; a pilot with no duty in the window has no
    // key in the map.
    return dutyCreatedBetween.stream().collect(Collectors.groupingBy(PilotDuty::getPilotId));
  }

  @Override
  public List<PilotDuty> getDutiesByPilotIdAndCreatedTimestampBetween(
      Long pilotId, DateTime startTime, DateTime endTime) {
    return pilotDutyRepository.findByPilotIdAndCreatedTimestampBetween(
        pilotId, startTime, endTime);
  }

  @Override
  public List<PilotDuty> getActiveDutiesWithCreatedTimeStampBetweenAndDutyStateIn(
      DateTime startTime, DateTime endTime, List<PilotDutyState> pilotDutyStates) {
    return pilotDutyRepository.findByCreatedTimestampBetweenAndIsActiveIsTrueAndDutyStateIn(
        startTime, endTime, pilotDutyStates);
  }

  @Override
  public List<PilotDuty> getDutiesForPilotByCreatedTimestampBetween(
      Long pilotId, DateTime startTime, DateTime endTime) {
    return pilotDutyRepository.findByPilotIdAndCreatedTimestampBetween(
        pilotId, startTime, endTime);
  }

  @Override
  public List<PilotDuty> getAllByPilotIdAndCreatedTimestampAfter(
      Long pilotId, DateTime createdTimestamp) {
    return pilotDutyRepository.findByPilotIdAndCreatedTimestampAfter(pilotId,createdTimestamp);
  }

  @Override
  public List<PilotDuty> findDutiesWithReportingTimeBetween(
      Long pilotId, DateTime startTime, DateTime endTime) {
    return pilotDutyRepository.findByPilotIdAndExpectedReportTimestampIsBetween(
        pilotId, startTime, endTime);
  }

  /**
   * Creates and saves a PLANNED duty, schedules a duty-not-accepted penalty event at now plus the
   * acceptance buffer, sends the new-duty notification and refreshes the cache. The cache refresh
   * comes after the save so that it can see the new duty. For V2 hubs it also schedules an IVR
   * event and runs matching over a window from the reference shift before now to the next-duty
   * window after now, so the new duty is taken into account when trackings are allocated at that
   * node.
   */
  @Override
  public PilotDuty createDutyAndSendNotifications(
      DateTime expectedReportTime, Long pilotId, NodeDto reportingNode) {
    PilotDuty duty =
        PilotDuty.builder()
            .dutyState(PilotDutyState.PLANNED)
            .expectedReportTimestamp(expectedReportTime)
            .pilotId(pilotId)
            .reportingNodeId(reportingNode.getNodeId())
            .reportingNodeType(reportingNode.getNodeType())
            .build();
    duty = save(duty);

    pilotPenaltyService.createDutyNotAcceptedEvent(
        duty.getPilotId(), DateTime.now().plus(AllocationEnums.DUTY_ACCEPTANCE_TIME_BUFFER_IN_MILLIS.longValue()));

    sendNewDutyNotification(duty);
    pilotPoolCacheService.update(pilotId);
    // HUBS_FOR_V2 holds an untyped value that is cast to a list of nodes; membership relies on
    // NodeDto equality between the reporting node and the configured hubs.
    if (((List<NodeDto>) AllocationEnums.HUBS_FOR_V2.value()).contains(reportingNode)) {
      ivrService.createIvrEvent(
          duty.getId(), DateTime.now().plus(AllocationEnums.IVR_CALL_BUFFER_FROM_DUTY.longValue()));
      matchingService.match(
          reportingNode,
          DateTime.now().minus(AllocationEnums.ALLOCATION_REFERENCE_SHIFT.longValue()),
          DateTime.now().plus(AllocationEnums.ALLOCATION_NEXT_DUTY_WINDOW.longValue()));
    }
    return duty;
  }

  /**
   * Throws PilotDutyException if the duty is inactive. A confirmed duty is saved unchanged; for an
   * unconfirmed one, a non-null report time is first checked against approved leaves and then
   * applied, and a non-null node replaces both the node id and the node type. Null arguments leave
   * the matching fields as they were. The pilot cache is refreshed in every case that does not
   * throw.
   */
  @Override
  public PilotDuty updatePilotDuty(
      Long dutyId, DateTime expectedReportTime, NodeDto reportingNode) {
    PilotDuty pilotDuty = findOne(dutyId);
    validateDutyUpdate(pilotDuty);
    if (!pilotDuty.getIsConfirmed()) {
      if (expectedReportTime != null) {
        validateDuty(expectedReportTime, pilotDuty.getPilotId());
        pilotDuty.setExpectedReportTimestamp(expectedReportTime);
      }
      if (reportingNode != null) {
        pilotDuty.setReportingNodeId(reportingNode.getNodeId());
        pilotDuty.setReportingNodeType(reportingNode.getNodeType());
      }
    }
    save(pilotDuty);
    pilotPoolCacheService.update(pilotDuty.getPilotId());
    return pilotDuty;
  }

  @Override
  public PilotDuty deletePilotDuty(Long dutyId, Boolean hardDelete, DutyDeletionReason reason) {
    PilotDuty pilotDuty = findOne(dutyId);
    return deletePilotDuty(pilotDuty, hardDelete, reason);
  }

  @Override
  public PilotDuty deletePilotDuty(
      PilotDuty pilotDuty, Boolean hardDelete, DutyDeletionReason reason) {

    return deletePilotDuty(pilotDuty, hardDelete, reason.name());
  }

  /**
   * A soft delete (hardDelete false) refuses confirmed duties by throwing; a hard delete skips
   * that check. The duty's active activities are removed first, then the duty is marked inactive
   * with the reason, the pilot app gets a hidden DUTY_DELETE notification, and the duty is saved
   * before the cache refresh so that the cache sees it as inactive. Only duties at V2 hubs get an
   * allocation change log entry.
   */
  private PilotDuty deletePilotDuty(PilotDuty pilotDuty, Boolean hardDelete, String deletionReason) {
    if (!hardDelete) {
      validateDutyDelete(pilotDuty);
    }
    activityService.removeActiveActivities(pilotDuty, HistoryTriggerSource.SYSTEM);
    pilotDuty.setIsActive(Boolean.FALSE);
    pilotDuty.setDeletionReason(deletionReason);
    asyncLazyService.sendEmptyHiddenNotifications(
        pilotDuty.getPilotId(), PilotAppNotificationType.DUTY_DELETE);
    save(pilotDuty);
    pilotPoolCacheService.update(pilotDuty.getPilotId());
    if (((List<NodeDto>) AllocationEnums.HUBS_FOR_V2.value()).contains(pilotDuty.getReportingNode())) {
      pilotAllocationChangeLogService.logActionOnDuty(
          pilotDuty, ActivityAction.DELETION, deletionReason);
    }
    return pilotDuty;
  }

  private void validateDutyDelete(PilotDuty pilotDuty) {
    if (pilotDuty.getIsConfirmed()) {
      throw new PilotDutyException("Confirmed duties cannot be deleted");
    }
  }

  private void validateDutyUpdate(PilotDuty pilotDuty) {
    if (!pilotDuty.getIsActive()) {
      throw new PilotDutyException("Inactive duty");
    }
  }

  /**
   * Rejects a report time that falls strictly inside an approved leave. The repository results are
   * filtered again on status and on strict bounds, so a leave from 08:00 to 12:00 blocks a report
   * at 10:00 but not one at exactly 08:00 or 12:00.
   */
  private void validateDuty(DateTime reportTime, Long pilotId) {
    List<PilotLeave> leaves =
        leaveService.getLeavesByPilotIdAndStatusAndLeaveTimeBetween(
            pilotId, reportTime, reportTime, LeaveStatus.APPROVED);
    leaves =
        leaves
            .stream()
            .filter(
                x ->
                    x.getStatus().equals(LeaveStatus.APPROVED)
                        && x.getStartTimestamp().isBefore(reportTime)
                        && x.getEndTimestamp().isAfter(reportTime))
            .collect(Collectors.toList());
    if (!CollectionUtils.isEmpty(leaves)) {
      log.error(
          "Pilot leave overlaps with expected report time for pilot {}, leave id {}",
          pilotId,
          leaves.get(0).getId());
      throw new PilotDutyException("Invalid duty, leave overlaps with duty report time");
    }
  }

  /**
   * When activityService reports that a bonus notification went out for this duty, the standard
   * PILOT_DUTY_NEW notification is not sent.
   */
  private void sendNewDutyNotification(PilotDuty pilotDuty) {
    if (!activityService.sentBonusNotification(pilotDuty)) {
      asyncLazyService.notify(
          pilotDuty,
          null,
          PilotAppNotificationType.PILOT_DUTY_NEW,
          null,
          HistoryTriggerSource.SYSTEM);
    }
  }

  /**
   * Schedules a DutyCreationEvent for the pilot at the given time; a SchedulerException is only
   * logged, so the caller is not told that the event was not scheduled.
   */
  @ParamLoggable
  @Override
  public void createDutyCreateEvent(Long pilotId, DateTime executionTimestamp) {
    DutyCreationEvent dutyCreationEvent = new DutyCreationEvent(pilotId);
    dutyCreationEvent.setScheduledTimestamp(executionTimestamp);
    try {
      commandExecutor.command(dutyCreationEvent, true);
    } catch (SchedulerException ex) {
      log.warn("Failed to schedule {} event {}", dutyCreationEvent.getClass(), ex);
    }
  }

  /**
   * Schedules a PilotInEvent for the pilot and node at the given time; scheduling failures are
   * logged and swallowed, as in createDutyCreateEvent.
   */
  @Override
  public void createPilotInEvent(Long pilotId, NodeDto nodeDto, DateTime executionTimestamp) {
    PilotInEvent pilotInEvent = new PilotInEvent(pilotId, nodeDto);
    pilotInEvent.setScheduledTimestamp(executionTimestamp);
    try {
      commandExecutor.command(pilotInEvent, true);
    } catch (SchedulerException ex) {
      log.warn("Failed to schedule {} event {}", pilotInEvent.getClass(), ex);
    }
  }

  /**
   * Acts only when the cached pilot is in REST or LEAVE state and their home node is a V2 hub;
   * anything else, including a pilot missing from the cache, is logged as invalid and dropped. The
   * work goes through the Spring bean so that handleDutyCreation takes its lock on the home node.
   */
  @Override
  public void handleEvent(DutyCreationEvent event) {
    PilotCacheObject pilot = pilotPoolCacheService.getCachedObject(event.getPilotId());
    if (pilot != null
        && (pilot.getPilotState().equals(PilotState.REST)
            || pilot.getPilotState().equals(PilotState.LEAVE))
        && ((List<NodeDto>) AllocationEnums.HUBS_FOR_V2.value()).contains(pilot.getHomeNode())) {
      NodeDto homeNode = pilot.getHomeNode();
      getSpringProxy().handleDutyCreation(event, pilot, homeNode);
    } else {
      log.info("Event invalid {}", event);
    }
  }

  /**
   * Runs under a lock keyed on the home node id (args[2]), so concurrent duty creation and duty
   * acceptance at the same node run one at a time. The report time is the event's execution time
   * plus REPORT_TIME_IN_MILLIS; validateDuty throws when an approved leave spans it. Matching is
   * then run for the node and the pilot's highest-priority assignable tracking is picked. A duty
   * is created only when that tracking's etd falls within ALLOCATION_WINDOW of the execution time;
   * otherwise a next-call timestamp is stored for the pilot.
   */
  @Override
  @Locks(@Lock(ns = LockNamespace.MATCH_NODE_ID, key = "#{#args[2].nodeId}"))
  public void handleDutyCreation(
      DutyCreationEvent event, PilotCacheObject pilot, NodeDto homeNode) {
    DateTime referenceTime = event.getExecutionTimestamp();
    DateTime dutyReportTime = referenceTime.plus(AllocationEnums.REPORT_TIME_IN_MILLIS.longValue());
    validateDuty(dutyReportTime, pilot.getPilotId());
    Boolean pilotOnLeave = leaveService.isPilotOnLeave(dutyReportTime, pilot.getPilotId());
    Boolean dutyCreated = Boolean.FALSE;
    log.info("DutyCreationEvent handler onLeaveInFuture {} object {}", pilotOnLeave, pilot);
    // When isPilotOnLeave reports a leave at the report time, no matching is done and no next-call
    // time is set; only the cache refresh and the reset notification below run.
    if (!pilotOnLeave) {
      MatchingResponse matchingResponse =
          matchingService.match(
              homeNode,
              event
                  .getExecutionTimestamp()
                  .minus(AllocationEnums.ALLOCATION_REFERENCE_SHIFT.longValue()),
              event
                  .getExecutionTimestamp()
                  .plus(AllocationEnums.ALLOCATION_NEXT_DUTY_WINDOW.longValue()));
      Optional<TrackingDetail> highestPriorityTracking =
          matchingService.getAssignableTrackingFromResponse(matchingResponse, pilot.getPilotId());

      if (highestPriorityTracking.isPresent()) {
        log.info(
            "Highest priority tracking for pilot {} is {} with etd {}",
            pilot.getPilotId(),
            highestPriorityTracking.get().getVntId(),
            highestPriorityTracking.get().getEtd());
        // For example, with the event executing at 10:00 and an allocation window of W, a tracking
        // whose etd is before 10:00 plus W gets a duty now, while a later etd is deferred.
        if (highestPriorityTracking
            .get()
            .getEtd()
            .isBefore(
                event
                    .getExecutionTimestamp()
                    .plus(AllocationEnums.ALLOCATION_WINDOW.longValue()))) {
          PilotDuty pilotDuty =
                  dutyService.createDutyAndSendNotifications(dutyReportTime, event.getPilotId(), homeNode);
          log.info("corresponding pilot duty {}", pilotDuty);
          // This second duty-not-accepted event is timed from the event's execution time, while
          // the one scheduled inside createDutyAndSendNotifications is timed from the current
          // clock.
          pilotPenaltyService.createDutyNotAcceptedEvent(
              pilotDuty.getPilotId(), referenceTime.plus(AllocationEnums.DUTY_ACCEPTANCE_TIME_BUFFER_IN_MILLIS.longValue()));
          dutyCreated = Boolean.TRUE;
          pilotAllocationChangeLogService.logActionOnDuty(
              pilotDuty, ActivityAction.CREATION, "Event based duty creation");
        } else {
          log.info(
              "Setting next call timestamp {} {}",
              pilot.getPilotId(),
              highestPriorityTracking
                  .get()
                  .getEtd()
                  .minus(AllocationEnums.REPORT_TIME_IN_MILLIS.longValue())
                  .minus(AllocationEnums.PITSTOP_WAIT_BUFFER.longValue()));
          // The next call is placed early enough for the pilot to report and wait at the pitstop
          // before the tracking's etd: etd minus REPORT_TIME_IN_MILLIS minus PITSTOP_WAIT_BUFFER.
          pilotNextCallService.setPilotNextCallTimestamp(
              pilot.getPilotId(),
              highestPriorityTracking
                  .get()
                  .getEtd()
                  .minus(AllocationEnums.REPORT_TIME_IN_MILLIS.longValue())
                  .minus(AllocationEnums.PITSTOP_WAIT_BUFFER.longValue()));
        }
      } else {
        log.info(
            "Setting next call timestamp for next duty {} {}",
            pilot.getPilotId(),
            event
                .getExecutionTimestamp()
                .plus(AllocationEnums.NEXT_DUTY_CREATION_TIME.longValue()));
            // With no assignable tracking at all, the pilot is called again
            // NEXT_DUTY_CREATION_TIME after this event's execution time.
            pilotNextCallService.setPilotNextCallTimestamp(
                    pilot.getPilotId(), event.getExecutionTimestamp()
                            .plus(AllocationEnums.NEXT_DUTY_CREATION_TIME.longValue()));
      }
    }
    log.info("updating cache for pilot id {}", pilot.getPilotId());
    pilotPoolCacheService.update(pilot.getPilotId());
    // Whenever no duty was created, including the on-leave case, the pilot app gets a hidden
    // DUTY_NEXT_CALL notification after the cache refresh.
    if (!dutyCreated) {
      log.info("send reset notifications for pilot id {} type {}", pilot.getPilotId(), PilotAppNotificationType.DUTY_NEXT_CALL);
      asyncLazyService.sendEmptyHiddenNotifications(pilot.getPilotId(), PilotAppNotificationType.DUTY_NEXT_CALL);
    }
  }

  /**
   * Applies a pilot action to a duty. Unless hardUpdate is true, a false result from
   * dutyActionValidation makes the method return null without changes; validation may also throw
   * InvalidActionException. The action time is the request's timestamp, or the current time when
   * none is given.
   */
  @Override
  public PilotDuty modifyDutyStatus(
      User pilot, PilotDuty duty, PilotActionRequestDTO actionDto, boolean hardUpdate)
      throws InvalidActionException {
    if (!hardUpdate && !dutyActionValidation.validateAction(pilot, duty, actionDto)) {
      return null;
    }
    log.info(
        "modifyDutyStatus called with params pilotId {}, dutyId {}, historyTriggerSource {}, actionType {}",
        pilot.getId(),
        duty.getId(),
        UserContext.getHistoryTriggerSource(),
        actionDto.getActionType());
    DateTime actionTimestamp = new DateTime();
    if (null != actionDto.getTimestamp()) {
      actionTimestamp = actionDto.getTimestamp();
    }
    // Action types other than these four make no change, and the duty is still returned.
    switch (actionDto.getActionType()) {
      case DUTY_EXPENSE_SUMMARY:
        pilotActionService.updateExpenseCompletedAction(duty, actionTimestamp, actionDto);
        break;
      case DUTY_ACCEPT:
        getSpringProxy().processDutyAccept(duty, actionTimestamp, Boolean.FALSE);
        break;
      case DUTY_START:
        processDutyStart(duty, actionTimestamp);
        break;
      case DUTY_END:
        // The pilot's current location string is passed as the parent hub code, which
        // processDutyOut looks up only when the request carries no node id.
        getSpringProxy().processDutyOut(
            duty, actionTimestamp, pilot.getCurrentLocation(), actionDto.getNodeId());
    }
    return duty;
  }

  /**
   * Locked on the duty's reporting node id, the same namespace used by handleDutyCreation. Records
   * the acceptance time. For a V2 hub outside a reset, a duty created by a user other than the
   * system gets a not-reported penalty event at its expected report time plus
   * NOT_REPORTED_PENALTY_BUFFER; a system-created duty, or one with no creator, has its report
   * time recomputed from an assignable tracking, or is deactivated with NO_ACTIVITY_ON_DUTY_ACCEPT
   * when none is found. The duty is then saved, an auto check-in is scheduled unless this is a
   * reset, and the cache is refreshed.
   */
  @Override
  @Locks(@Lock(ns = LockNamespace.MATCH_NODE_ID, key = "#{#args[0].reportingNodeId}"))
  public void processDutyAccept(PilotDuty pilotDuty, DateTime actionTimestamp, Boolean isDutyReset) {
    pilotDuty.setReportingConfirmedTimestamp(actionTimestamp);
    if (((List<NodeDto>) AllocationEnums.HUBS_FOR_V2.value()).contains(pilotDuty.getReportingNode())
        && !isDutyReset) {
      if (pilotDuty.getCreatedBy() != null && !pilotDuty.getCreatedBy().equals(Constants.SYSTEM_USER)) {
        pilotPenaltyService.createDutyNotReportedEvent(
            pilotDuty.getPilotId(),
            pilotDuty
                .getExpectedReportTimestamp()
                .plus(AllocationEnums.NOT_REPORTED_PENALTY_BUFFER.longValue()));
      } else {
        TrackingDetail trackingDetail =
            matchingService.getAssignableVntId(
                pilotDuty.getPilotId(),
                pilotDuty.getReportingNode(),
                actionTimestamp.minus(
                    AllocationEnums.ALLOCATION_REFERENCE_SHIFT.longValue()),
                actionTimestamp.plus(AllocationEnums.ALLOCATION_PRIORITY_WINDOW.longValue()));
        if (trackingDetail != null) {
          PilotCacheObject pilotCacheObject =
              pilotPoolCacheService.get(pilotDuty.getPilotId(), Boolean.TRUE);
          // The report time is the latest of three moments: when the pilot is next available, the
          // tracking's etd minus the pitstop wait, and the acceptance time plus the report buffer.
          // For example, next available 09:00, etd minus wait 09:40 and acceptance plus buffer
          // 09:15 give a report time of 09:40.
          long reportTime =
              Math.max(
                  pilotCacheObject.getNextAvailableTimestamp().getMillis(),
                  trackingDetail
                      .getEtd()
                      .minus(AllocationEnums.PITSTOP_WAIT_BUFFER.longValue())
                      .getMillis());
          reportTime =
              Math.max(
                  reportTime,
                  actionTimestamp
                      .plus(AllocationEnums.DUTY_REPORT_TIME_BUFFER_IN_MILLIS.longValue())
                      .getMillis());
          pilotDuty.setExpectedReportTimestamp(new DateTime(reportTime));
          pilotPenaltyService.createDutyNotReportedEvent(
              pilotDuty.getPilotId(),
              pilotDuty
                  .getExpectedReportTimestamp()
                  .plus(AllocationEnums.NOT_REPORTED_PENALTY_BUFFER.longValue()));
        } else {
          // The deactivated duty is still saved below, and the auto check-in scheduling that
          // follows returns without scheduling anything unless the cached state is DUTY_ACCEPTED.
          pilotDuty.setIsActive(Boolean.FALSE);
          pilotDuty.setDeletionReason(DutyDeletionReason.NO_ACTIVITY_ON_DUTY_ACCEPT.name());
        }
      }
    }
    save(pilotDuty);
    if (!isDutyReset) {
      createPilotAutoCheckInEvent(
          pilotDuty.getPilotId(),
          pilotDuty.getReportingNode(),
          getExecutionTimestampForCheckIn(pilotDuty.getExpectedReportTimestamp(), actionTimestamp));
    }
    pilotPoolCacheService.update(pilotDuty.getPilotId());
  }

  /**
   * Returns the expected report time minus AUTO_CHECK_IN_DELTA_MINUTES, but never a time earlier
   * than the action time. For example, with a report time of 10:00 and a delta of D minutes, an
   * action at 09:00 gives 10:00 minus D when that is later than 09:00; otherwise the action time
   * itself is returned.
   */
  private DateTime getExecutionTimestampForCheckIn(DateTime expectedReportTimestamp,
      DateTime actionTimestamp) {
    DateTime calculatedTimestamp = expectedReportTimestamp
        .minusMinutes(AllocationEnums.AUTO_CHECK_IN_DELTA_MINUTES.integerValue());
    return calculatedTimestamp.isBefore(actionTimestamp) ? actionTimestamp : calculatedTimestamp;
  }

  /**
   * Starts the duty: overlapping leaves are first trimmed to one minute before the report time,
   * the report timestamps are recorded, the state becomes IN_PROGRESS and the duty is saved, the
   * pilot's next-call time is cleared, and a DutyStartEvent is scheduled a minute later. The
   * late-report check runs after the save.
   */
  private void processDutyStart(PilotDuty duty, DateTime actionTimestamp) {
    Long pilotId = duty.getPilotId();
    pilotTrackingLeaveService.updateOverlappingPilotLeaveOnPilotReport(
        pilotId, actionTimestamp.minusMinutes(1));
    setReportingTimeForDuty(duty, actionTimestamp);
    duty.setDutyState(PilotDutyState.IN_PROGRESS);
    save(duty);
    pilotNextCallService.clear(pilotId);
    createDutyStartEvent(duty.getId());
    // The late-report penalty applies only when all three conditions hold: the start is more than
    // 900000 ms (15 minutes) after the expected report time, the duty was created by the system or
    // has no creator, and the duty was created more than the non-dry-run reporting buffer before
    // its report time. For example, a report time of 10:00 and a start at 10:20 is 20 minutes
    // late, but the penalty still needs the other two conditions.
    if (actionTimestamp.getMillis() > duty.getExpectedReportTimestamp().getMillis() + 900_000
        && (duty.getCreatedBy() == null || duty.getCreatedBy().equals(Constants.SYSTEM_USER))
        && duty.getExpectedReportTimestamp().getMillis() - duty.getCreatedTimestamp().getMillis()
            > DutyConstant.getDutyReportingBuffer(false)) {
      pilotPenaltyService.processLateReportedPenalty(duty);
    }
    pilotPoolCacheService.update(pilotId);
  }

  /**
   * The event fires one minute after the start; its handler checks again that the duty is active
   * and reported before creating leaves. Scheduling failures are logged and the start itself still
   * stands.
   */
  private void createDutyStartEvent(Long dutyId) {
    DutyStartEvent event = DutyStartEvent.builder().dutyId(dutyId).build();
    event.setScheduledTimestamp(DateTime.now().plusMinutes(1));
    try {
      commandExecutor.command(event, true);
    } catch (SchedulerException e) {
      log.error("Failed createDutyStartEvent id : {}", event.getKey(), e);
    }
  }

  /**
   * The delay comes from PayoutConstant.BONUS_CREATION_DELAY_IN_MILLIS; its long value is narrowed
   * to int for plusMillis, so it must fit in an int.
   */
  private void createDutyEndEvent(Long dutyId) {
    DutyEndEvent event = DutyEndEvent.builder().dutyId(dutyId).build();
    event.setScheduledTimestamp(DateTime.now().plusMillis(PayoutConstant.BONUS_CREATION_DELAY_IN_MILLIS.longValue().intValue()));
    try {
      commandExecutor.command(event, true);
    } catch (SchedulerException e) {
      log.error("Failed createDutyEndEvent id : {}", event.getKey(), e);
    }
  }

  /**
   * The first call sets the actual report time and later calls leave it as it was, while each
   * source-specific stamp (pilot app, PSE, pilot app GPS) is overwritten on every call from that
   * source. Other trigger sources are only logged. The trigger source comes from UserContext, so
   * it must be set for the current request or event before this runs.
   */
  private void setReportingTimeForDuty(PilotDuty duty, DateTime actionTimestamp) {
    if (duty.getActualReportTimestamp() == null) {
      duty.setActualReportTimestamp(actionTimestamp);
    }
    switch (UserContext.getHistoryTriggerSource()) {
      case PILOT_APP:
        duty.setPilotAppReportTimestamp(actionTimestamp);
        break;

      case PSE:
        duty.setPseReportTimestamp(actionTimestamp);
        break;

      case PILOT_APP_GPS:
        duty.setPilotAppGpsReportTimestamp(actionTimestamp);
        break;

      default:
        log.info(
            "DUTY_REPORT : {} from {}", duty.getId(), UserContext.getHistoryTriggerSource());
    }
  }

  /**
   * Locked per pilot in the DUTY_OUT_EVENT namespace, so two duty-outs for the same pilot do not
   * run at the same time. Records completion stamps, falls back to the parent hub's id for the
   * completion node, marks the duty COMPLETED at a PITSTOP node and then branches on whether the
   * duty has activities. A duty-end event, a cache refresh and a DUTY_END pilot event run in
   * either case.
   */
  @Override
  @Locks(@Lock(ns = LockNamespace.DUTY_OUT_EVENT, key = "#{#args[0].pilotId}"))
  public void processDutyOut(
      PilotDuty duty,
      DateTime actionTimestamp,
      String parentHub,
      Long completionNodeId) {
    setCompletionTimestamp(duty, actionTimestamp);
    // When there is no node id and parentHub matches no hub, the completion node id stays null.
    if (null == completionNodeId) {
      Hub homeHub = hubService.findByHubCode(parentHub);
      if (null != homeHub) {
        completionNodeId = homeHub.getId();
      }
    }
    duty.setDutyState(PilotDutyState.COMPLETED);
    duty.setCompletionNodeId(completionNodeId);
    duty.setCompletionNodeType(NodeType.PITSTOP);
    List<PilotActivity> activities = activityService.getPilotActivitiesByDuty(duty.getId());
    Boolean giveRest = Boolean.TRUE;
    if (CollectionUtils.isEmpty(activities)) {
      // A duty ended without activities is hard-deleted, and deletePilotDuty saves it with the
      // COMPLETED state and the completion fields set above; being inactive, it also skips the
      // leave shifting below.
      deletePilotDuty(duty, Boolean.TRUE, DutyDeletionReason.DUTY_OUT_MARKED_WITHOUT_ACTIVITY);
    } else {
      PilotCacheObject pilotCacheObject = pilotPoolCacheService
          .get(duty.getPilotId(), Boolean.TRUE);
      // A cache entry without an onboarding type is refreshed first, because the isTemp check
      // below dereferences it.
      if (pilotCacheObject.getOnBoardingType() == null) {
        pilotCacheObject = pilotPoolCacheService
            .update(pilotCacheObject.getPilotId());
      }

      // Ending away from the home node gives a pilot who is not marked temporary a leave instead
      // of the usual rest, and that is passed on to shiftLeavesOnDutyOut through giveRest.
      if (isDutyOutMarkedFromAwayLocation(duty, activities)
          && !Boolean.TRUE.equals(pilotCacheObject.getOnBoardingType().isTemp())) {
        pilotTrackingLeaveService.applyLeaveWhenDutyOutMarkedFromAwayPS(duty);
        giveRest = Boolean.FALSE;
      }
      // A failure while computing the next availability time is logged and the rest duration is
      // left unset; updatePilotRest later fills in duties closed without a rest duration.
      try {
        DateTime nat = pilotRestService.getNextAvailabilityTimeAfterDuty(duty, activities);
        duty.setRestDuration(new Duration(duty.getActualCompletionTimestamp(), nat));
      } catch (Exception e) {
        log.error("Failed to evaluate nat for dutyId {}", duty.getId(), e);
      }
      save(duty);
      detentionBonusService.createUpdateDetentionBonusForActivities(activities);
      createDutyEndCashlessEvent(duty, activities);
    }
    if (duty.getIsActive()) {
      pilotTrackingLeaveService.shiftLeavesOnDutyOut(duty, activities, giveRest);
    }
    createDutyEndEvent(duty.getId());
    pilotPoolCacheService.update(duty.getPilotId());
    asyncLazyService.notifyPilotDutyEvent(
        duty.getPilotId(), PilotDutyActionType.DUTY_END.name(), actionTimestamp);
  }

  /**
   * Groups the duty's activities by trip id (activities without a trip id share a null key) and
   * publishes one DutyEndCashlessEvent holding, for each trip, its actual start time (null when
   * the trip is not found), a round-trip amount request and the active activity ids, together with
   * the ids of the duty's inactive activities.
   */
  private void createDutyEndCashlessEvent(PilotDuty duty, List<PilotActivity> activities) {
    Map<Long, List<PilotActivity>> tripToActivityMap = new HashMap<>();
    for (PilotActivity pilotActivity : activities) {
      if (!tripToActivityMap.containsKey(pilotActivity.getPilotTripId())) {
        tripToActivityMap.put(pilotActivity.getPilotTripId(), new ArrayList<>());
      }
      tripToActivityMap.get(pilotActivity.getPilotTripId()).add(pilotActivity);
    }
    List<PilotTrip> pilotTrips = pilotTripService.getByIdIn(new ArrayList<>(tripToActivityMap.keySet()));
    Map<Long, PilotTrip> pilotTripMap = pilotTrips.stream().collect(
        Collectors.toMap(PilotTrip::getId, Function.identity()));
    List<TripNodeDetailsDto> nodeDetailsDtos = new ArrayList<>();
    for (Long tripId : tripToActivityMap.keySet()) {
      nodeDetailsDtos.add(
          TripNodeDetailsDto.builder()
              .tripId(tripId)
              .startTimestamp(pilotTripMap.containsKey(tripId)
                  ? pilotTripMap.get(tripId).getActualStartTime() : null)
              .roundTripAmountRequestDto(expenseManagementService
                  .getRoundTripAmountRequestDto(tripToActivityMap.get(tripId), duty.getId()))
              .activeActivityIds(
                  tripToActivityMap.get(tripId).stream().map(PilotActivity::getId)
                      .collect(Collectors.toList()))
              .build());
    }
    List<PilotActivity> inactiveActivities = activityService
        .getInactiveActivitiesForDutyId(duty.getId());
    DutyEndCashlessEvent dutyEndCashlessEvent = DutyEndCashlessEvent.builder()
        .dutyId(duty.getId())
        .pilotId(duty.getPilotId())
        .tripNodeDetails(nodeDetailsDtos)
        .inactiveActivityIds(CollectionUtils.isEmpty(inactiveActivities) ? Collections.emptyList() :
            inactiveActivities.stream().map(PilotActivity::getId).collect(Collectors.toList()))
        .build();
    expenseManagementService.publishEvent(dutyEndCashlessEvent);
  }

  /**
   * Repairs leave shifting for completed duties in a window. A null or empty pilot list means
   * every user with the PILOT role, active or not. For each pilot, only the completed duty with
   * the highest id is taken, and only when it is also the pilot's latest active duty, so a pilot
   * who has since had another duty is skipped. Activities for all chosen duties are fetched in one
   * call, and a failure on one duty is logged without stopping the others.
   */
  @Override
  public void correctUnShiftedLeaves(DateTime start, DateTime end, List<Long> pilotIds) {
    if(CollectionUtils.isEmpty(pilotIds)){
      pilotIds = userService.findByRoleIgnoreIsActive(UserRole.PILOT.getRole())
          .stream()
          .map(User::getId).collect(Collectors.toList());
    }

    log.info("start:{}, {}, end:{}, {}", start, start.getMillis(), end, end.getMillis());

    List<PilotDuty> duties = dutyService.getDutiesCompletedBetweenForPilotIds(start, end, pilotIds)
        .stream()
        .filter(d -> d.getDutyState()==PilotDutyState.COMPLETED && d.getIsActive())
        .collect(Collectors.toList());

    // Keep only pilots whose latest active duty is their last completed duty
    List<PilotDuty> dutiesForWhichLeavesToBeShifted = new ArrayList<>();

    duties.stream().collect(Collectors.groupingBy(PilotDuty::getPilotId))
        .forEach((pilotId, dutyList) -> {
          log.info("Duty list:{}", dutyList);
          PilotDuty latestDuty = getLatestDutyByUserId(pilotId);
          log.info("latestDuty:{}", latestDuty);

          Optional<PilotDuty> lastCompletedDuty = dutyList.stream().max(Comparator.comparing(PilotDuty::getId));

          if(lastCompletedDuty.isPresent() && latestDuty.getId().equals(lastCompletedDuty.get().getId())){
            dutiesForWhichLeavesToBeShifted.add(lastCompletedDuty.get());
            log.info("Shift for pilot id:{}", pilotId);
          } else {
            log.info("Skipping shift for pilot id:{}", pilotId);
          }
        });

    Map<Long, List<PilotActivity>> dutyIdToActivitiesMap = activityService.getActivitiesForDutyIdsIn(dutiesForWhichLeavesToBeShifted.stream().map(PilotDuty::getId).collect(Collectors.toList()));
    log.info("Duties count:{}", dutiesForWhichLeavesToBeShifted.size());

    int count = 0;
    for(PilotDuty duty : dutiesForWhichLeavesToBeShifted) {
      try {
        Boolean giveRest = Boolean.TRUE;
        // The onboarding type comes from the ERP service as of the duty's completion time, rather
        // than from the pilot cache used by processDutyOut.
        OnBoardingType onBoardingType = driverErpService.getOnBoardingType(duty.getPilotId(), duty.getActualCompletionTimestamp());

        if (isDutyOutMarkedFromAwayLocation(duty, dutyIdToActivitiesMap.get(duty.getId()))
            && !Boolean.TRUE.equals(onBoardingType.isTemp())) {
          giveRest = Boolean.FALSE;
        }

        pilotTrackingLeaveService
            .shiftLeavesOnDutyOut(duty, dutyIdToActivitiesMap.get(duty.getId()), giveRest);
        log.info("Leaves shifted for duty:{}, remaining duties:{}", duty, dutiesForWhichLeavesToBeShifted.size()-(++count));

      } catch (Exception ex) {
        log.error("Exception while shifting leaves. Duty:{}, ex:{}", duty, ex);
      }
    }
  }

  /**
   * Builds the sequence text for the duty's trips through pilotTripService.
   */
  private String getTripSequenceFromDuty(Long dutyId){
    List<PilotTrip> trips = pilotTripService.getByDutyIdIn(Collections.singletonList(dutyId));
    return pilotTripService.getTripSequenceFromPilotTrips(trips);
  }

  @Override
  public PilotDuty findPreviousCompletedDutyForPilotIdAndRecentCompletedDuty(Long pilotId, Long dutyId) {
    return pilotDutyRepository.findTop1ByPilotIdAndDutyStateAndIdLessThanAndIsActiveTrueOrderByIdDesc(pilotId, PilotDutyState.COMPLETED, dutyId);
  }

  /**
   * PILOT_APP and PILOT_APP_GPS both write the pilot app completion stamp. As with reporting, the
   * actual completion time is set only by the first call, and an unknown trigger source is only
   * logged.
   */
  private void setCompletionTimestamp(PilotDuty duty, DateTime actionTimestamp) {
    switch (UserContext.getHistoryTriggerSource()) {
      case PILOT_APP:
        duty.setPilotAppCompletionTimestamp(actionTimestamp);
        break;

      case PSE:
        duty.setPseCompletionTimestamp(actionTimestamp);
        break;

      case PILOT_APP_GPS:
        duty.setPilotAppCompletionTimestamp(actionTimestamp);
        break;

      case VEHICLE:
        duty.setVehicleCompletionTimestamp(actionTimestamp);
        break;

      default:
        log.info("Invalid input DUTY_END : {}", duty.getId());
    }
    if (duty.getActualCompletionTimestamp() == null) {
      duty.setActualCompletionTimestamp(actionTimestamp);
    }
  }

  /**
   * Picks the activity that finishes last, using the actual completion time when present and the
   * expected one otherwise, and compares its end node with the pilot's home node. An empty or null
   * list counts as not away. The orElse fallback covers only an empty stream, which the guard
   * above already rules out.
   */
  private Boolean isDutyOutMarkedFromAwayLocation(
      PilotDuty pilotDuty, List<PilotActivity> activities) {
    if (CollectionUtils.isEmpty(activities)) {
      return Boolean.FALSE;
    }
    PilotActivity lastActivity =
        activities
            .stream()
            .max(
                Comparator.comparingLong(
                    x ->
                        x.getActualCompletionTime() == null
                            ? x.getExpectedCompletionTimestamp().getMillis()
                            : x.getActualCompletionTime().getMillis()))
            .orElse(activities.get(activities.size() - 1));
    return isDutyOutMarkedFromAwayLocation(lastActivity, pilotDuty.getPilotId());
  }

  /**
   * The pilot's home node is read from the pool cache; any end node that differs from it under
   * NodeDto equality counts as an away location.
   */
  private Boolean isDutyOutMarkedFromAwayLocation(
      PilotActivity lastActivity, Long pilotId) {
    PilotCacheObject pilotCacheObject =
        pilotPoolCacheService.get(pilotId, Boolean.TRUE);

    return !pilotCacheObject.getHomeNode().equals(lastActivity.getEndNode());
  }

  /**
   * Hard-deletes the pilot's latest active duty with reason PILOT_INACTIVE unless it is already
   * COMPLETED; a pilot without an active duty is left as is.
   */
  @Override
  public void deleteActiveDuties(Long pilotId) {
    PilotDuty latestDuty = dutyService.getLatestDutyByUserId(pilotId);
    if (latestDuty != null && !latestDuty.getDutyState().equals(PilotDutyState.COMPLETED)) {
      deletePilotDuty(latestDuty, true, DutyDeletionReason.PILOT_INACTIVE);
    }
  }

  /**
   * Schedules an auto check-in only while the cached pilot state is DUTY_ACCEPTED; in any other
   * state nothing is scheduled. Scheduling failures are logged, not thrown.
   */
  @Override
  public void createPilotAutoCheckInEvent(
      Long pilotId, NodeDto nodeDto, DateTime executionTimestamp) {
    PilotCacheObject cacheObject = pilotPoolCacheService.get(pilotId, true);
    if (!PilotState.DUTY_ACCEPTED.equals(cacheObject.getPilotState())) {
      return;
    }

    PilotAutoCheckInEvent pilotAutoCheckInEvent = new PilotAutoCheckInEvent(pilotId, nodeDto);

    pilotAutoCheckInEvent.setScheduledTimestamp(executionTimestamp);

    try {
      commandExecutor.command(pilotAutoCheckInEvent, true);
    } catch (SchedulerException ex) {
      log.warn(
          "Failed to schedule {} event {}, exception {}",
          pilotAutoCheckInEvent.getClass(),
          pilotAutoCheckInEvent,
          ex);
    }
  }

  /**
   * Returns how much of the rest after the pilot's latest completed duty overlaps a leave starting
   * at leaveStartTimestamp. Rest ends at the next availability time, or at the actual completion
   * time when the duty ended away from home. For example, rest ending at 18:00 and a leave
   * starting at 14:00 give four hours; a leave starting at 19:00 gives empty. When the duty ended
   * away, this call also applies the away-location leave as a side effect.
   */
  @Override
  public Optional<Duration> getCompleteRestDuration(Long pilotId, DateTime leaveStartTimestamp) {
    PilotDuty pilotDuty = getLatestDutyByUserId(pilotId);
    log.info(
        "Complete rest duration calculation pilotId:{} leaveStartTimestamp:{} pilotDuty:{}",
        pilotId,
        leaveStartTimestamp,
        null != pilotDuty ? pilotDuty.getId() : null);
    if (null != pilotDuty && PilotDutyState.COMPLETED.equals(pilotDuty.getDutyState())) {
      List<PilotActivity> activities = activityService.getPilotActivitiesByDuty(pilotDuty.getId());
      Boolean giveRest = Boolean.TRUE;
      if (isDutyOutMarkedFromAwayLocation(pilotDuty, activities)) {
        pilotTrackingLeaveService.applyLeaveWhenDutyOutMarkedFromAwayPS(pilotDuty);
        giveRest = Boolean.FALSE;
      }
      log.info("Complete rest duration giveRest:{}", giveRest);

      DateTime restTimeAfterDuty =
          giveRest
              ? pilotRestService.getNextAvailabilityTimeAfterDuty(pilotDuty, activities)
              : pilotDuty.getActualCompletionTimestamp();
      log.info("restTimeAfterDuty:{}", restTimeAfterDuty);

      if (leaveStartTimestamp.isBefore(restTimeAfterDuty)) {
        Duration duration = new Duration(leaveStartTimestamp, restTimeAfterDuty);
        log.info("Duration:{}", duration.getStandardHours());
        return Optional.of(duration);
      }
    }
    return Optional.empty();
  }

  @Override
  public PilotDuty getAnyPreviousDuty(Long id, Long pilotId) {
    return pilotDutyRepository.findTop1ByPilotIdAndIdLessThanOrderByIdDesc(pilotId, id);
  }

  @Override
  public PilotDuty getPreviousReportedDuty(Long pilotId, DateTime currentReportTimestamp) {
    return pilotDutyRepository
        .findTopByPilotIdAndActualReportTimestampIsBeforeAndActualReportTimestampIsNotNullAndActualCompletionTimestampIsNotNullOrderByIdDesc(
            pilotId, currentReportTimestamp);
  }

  /**
   * Loads the previous duty through a native id query; a missing id, or any other exception,
   * yields null. Only an active previous duty is returned.
   */
  @Override
  public PilotDuty getPreviousDuty(PilotDuty duty) {
    try {
      BigInteger penultimateDutyId = pilotDutyRepository
          .findPenultimateDutyId(duty.getId(), duty.getPilotId());
      return pilotDutyRepository.findByIdAndIsActiveIsTrue(penultimateDutyId.longValue());
    } catch (Exception e) {
      log.info(" pilot previous duty getting null");
      return null;
    }
  }

  /**
   * Same pattern as getPreviousDuty, using the previous completed duty's id; any failure returns
   * null.
   */
  @Override
  public PilotDuty getPreviousCompletedDuty(Long dutyId, Long pilotId) {
    try {
      BigInteger penultimateDutyId = pilotDutyRepository
          .findPreviousCompletedDutyId(dutyId, pilotId);
      return pilotDutyRepository.findByIdAndIsActiveIsTrue(penultimateDutyId.longValue());
    } catch (Exception e) {
      log.info(" pilot previous duty getting null");
      return null;
    }
  }

  /**
   * Returns the latest active duty's id with TRUE when that duty is IN_PROGRESS, otherwise a null
   * id with FALSE.
   */
  @Override
  public Pair<Long, Boolean> verifyIfPilotIsOnDutyOrNot(Long pilotId) {
    PilotDuty pilotDuty = getLatestDutyByUserId(pilotId);
    if(pilotDuty != null && PilotDutyState.IN_PROGRESS.equals(pilotDuty.getDutyState())){
      return Pair.of(pilotDuty.getId(), Boolean.TRUE);
    }
    return Pair.of(null, Boolean.FALSE);
  }

  /**
   * INCOMING looks up plans whose sequence is the maximum for the tracking and OUTGOING looks up
   * the plan at stop sequence 0; any other flow type finds no plans and returns null. The plans'
   * activities are narrowed to active ones of this pilot, and the first one's duty id is returned.
   */
  @Override
  public Long getDutyId(Long vntId, String flowType, Long pilotId) {
    log.info("getDutyId - vntId {}, flowType {} , pilotId {}", vntId, flowType, pilotId);
    List<PilotActivityPlan> plans = new ArrayList<>();
    if("INCOMING".equals(flowType)) {
      plans = activityPlanService.getActivityPlansForTrackingIdAndSeqIsMaxSeq(Arrays.asList(vntId));
    } else if("OUTGOING".equals(flowType)) {
      plans = activityPlanService.getActivityPlansForTrackingIdAndStopSeq0(vntId);
    }

    if(CollectionUtils.isEmpty(plans)) {
      log.info("getDutyId - vntId {}, flowType {} , pilotId {}, empty plans", vntId, flowType, pilotId);
      return null;
    }
    log.info("getDutyId - vntId {}, flowType {} , pilotId {}, plans size {}", vntId, flowType, pilotId, plans.size());
    List<PilotActivity> activities = activityService.getActivitiesForPlans(plans).stream()
        .filter(x -> pilotId.equals(x.getPilotId()) && Boolean.TRUE.equals(x.getIsActive()))
        .collect(Collectors.toList());
    log.info("getDutyId - vntId {}, flowType {} , pilotId {}, activityIds {}", vntId, flowType, pilotId,
        activities.stream().map(x -> x.getId()).collect(Collectors.toList()));

    if(CollectionUtils.isEmpty(activities)) {
      log.info("getDutyId - vntId {}, flowType {} , pilotId {}, empty activities!!!", vntId, flowType, pilotId);
      return null;
    }
    return activities.get(0).getPilotDutyId();
  }

  /**
   * The repository arguments are given end first, then start: a duty overlaps when it was reported
   * before the window's end and completed after the window's start. For example, a duty from 08:00
   * to 12:00 overlaps 11:00–13:00 but not 12:00–13:00. Only active duties with a report time
   * count.
   */
  @Override
  public List<PilotDuty> getOverlappingActiveDuties(
      Long pilotId, DateTime startTimestamp, DateTime endTimestamp) {
    return pilotDutyRepository
        .findByPilotIdAndIsActiveIsTrueAndActualReportTimestampNotNullAndActualReportTimestampIsBeforeAndActualCompletionTimestampAfter(
            pilotId, endTimestamp, startTimestamp);
  }

  /**
   * Same overlap test as getOverlappingActiveDuties, but for inactive duties deleted with the
   * given reason; both report and completion times must be set.
   */
  @Override
  public List<PilotDuty> getOverlappingInactiveDutiesByReason(
      Long pilotId, DateTime startTimestamp, DateTime endTimestamp, String reason) {
    return pilotDutyRepository
        .findByPilotIdAndIsActiveIsFalseAndActualReportTimestampNotNullAndActualReportTimestampIsBeforeAndActualCompletionTimestampIsNotNullAndActualCompletionTimestampAfterAndDeletionReason(
            pilotId, endTimestamp, startTimestamp, reason);
  }

  @Override
  public PilotDuty getPreviousDuty(
      Long pilotId, DateTime actualCompletionTimestamp, PilotDutyState state) {
    return pilotDutyRepository
        .findTopByPilotIdAndIsActiveIsTrueAndActualCompletionTimestampBeforeAndDutyStateOrderByIdDesc(
            pilotId, actualCompletionTimestamp, state);
  }

  @Override
  public PilotDuty getPreviousDuty(PilotDuty pilotDuty, PilotDutyState state) {
    return pilotDutyRepository
        .findTopByPilotIdAndIsActiveIsTrueAndDutyStateAndIdBeforeOrderByIdDesc(
            pilotDuty.getPilotId(), state, pilotDuty.getId());
  }

  /**
   * Returns null when the pilot has no active duty; otherwise the latest duty converted to a dto.
   */
  @Override
  public PilotDutyDto getLatestDutyDetails(Long pilotId) {
    PilotDuty pilotDuty = getLatestDutyByUserId(pilotId);
    if (pilotDuty != null) {
      return pilotDutyConverter.convertTo(pilotDuty);
    }
    return null;
  }

  /**
   * Fills in a missing rest duration for duties closed in the window. A window longer than one
   * month is refused with an error log. Duties without activities get a zero rest; others get the
   * time from actual completion to the next availability time, and each duty is saved on its own.
   */
  @Override
  public void updatePilotRest(DateTime startTimestamp, DateTime endTimestamp) {
    if (startTimestamp.plusMonths(1).isBefore(endTimestamp)) {
      log.error("Range issue {} {}", startTimestamp, endTimestamp);
      return;
    }
    List<PilotDuty> duties =
        getDutiesClosedBetween(startTimestamp, endTimestamp)
            .stream()
            .filter(d -> null == d.getRestDuration())
            .collect(Collectors.toList());
    List<Long> dutyIds = duties.stream().map(PilotDuty::getId).collect(Collectors.toList());
    Map<Long, List<PilotActivity>> activityMap = activityService.getActivitiesForDutyIdsIn(dutyIds);

    for (PilotDuty duty : duties) {
      List<PilotActivity> activities = activityMap.getOrDefault(duty.getId(), Collections.emptyList());
      if (CollectionUtils.isEmpty(activities)) {
        duty.setRestDuration(new Duration(0L));
      } else {
        DateTime nat = pilotRestService.getNextAvailabilityTimeAfterDuty(duty, activities);
        duty.setRestDuration(new Duration(duty.getActualCompletionTimestamp(), nat));
      }
      log.info("Updating rest duration of duty id {} rest {}", duty.getId(), duty.getRestDuration().getMillis());
      save(duty);
    }
  }
  /**
   * Collects the distinct ids of trackings tied to duties at the node that are not yet closed,
   * searching back CHANGEOVER_OPEN_DUTIES_DAY_LIMIT days (15 when the property is unset), and adds
   * trackings of pilots configured for non-relay mode. The Set removes ids found by both queries.
   */
  @Override
  public List<Long> getVntIdsForNotClosedDutiesAtNode(Long nodeId, NodeType nodeType){
    Set<Long> resultSet = new HashSet<>();
    int limit = primePropertyService
            .getValueOrDefault(
                    PrimePropertyName.CHANGEOVER_OPEN_DUTIES_DAY_LIMIT, 15, Integer.class);
    log.info("getVntIdsForNotClosedDutiesAtNode: limit value: {}", limit);
    // The native query returns raw objects, each cast to BigInteger before conversion to long.
    List<Object> vntIds = pilotDutyRepository.findVntIdsForNotClosedDutiesAtNode(nodeId, nodeType.name(), DateTime.now().minusDays(limit).getMillis());
    resultSet.addAll(vntIds.stream().map(o -> ((BigInteger) o).longValue()).collect(Collectors.toList()));
    log.info("getVntIdsForNotClosedDutiesAtNode: result size: {}", resultSet.size());
    resultSet.addAll(getVntIdsForNotClosedDutiesInNonRelayMode(nodeId, nodeType));

    log.info("getVntIdsForNotClosedDutiesAtNode: result size: {}(added non-relay duties)", resultSet.size());
    return new ArrayList<>(resultSet);
  }

  /**
   * An empty or missing NON_RELAY_MODE_PILOTS property returns an empty list without running a
   * query.
   */
  private List<Long> getVntIdsForNotClosedDutiesInNonRelayMode(Long nodeId, NodeType nodeType) {
    List<Long> pilotIds = primePropertyService.getListOrDefault(PrimePropertyName.NON_RELAY_MODE_PILOTS, Collections.emptyList(),
        Long.class);
    if(CollectionUtils.isEmpty(pilotIds)) {
      return Collections.emptyList();
    }

    List<BigInteger> vntIds = pilotDutyRepository.findVntIdsForNotClosedDutiesInNonRelayMode(nodeId, nodeType.name(), pilotIds);
    return vntIds.stream().map(BigInteger::longValue).collect(Collectors.toList());
  }

  @Override
  public PilotCovidDetails getTemperatureForDuty(Long dutyId){
    PilotDuty duty = getActiveDuty(dutyId);
    // Uses the active duty only to find its pilot; the covid details are looked up by the duty id
    // with the record kind "DUTY".
    return pilotCovidDetailsService.getCovidDetails(dutyId, "DUTY", duty.getPilotId());
  }

  /**
   * Runs in one transaction that rolls back on any exception. Saves the temperature against the
   * pilot's last PLANNED duty once dutyActionValidation accepts it. A reading outside the allowed
   * range ends the duty at once: its activities are removed, it is marked reported and then taken
   * out through the proxied processDutyOut at its reporting node, and the pilot is put on a forced
   * sick leave.
   */
  @Override
  @Transactional(rollbackFor = Exception.class)
  public PilotCovidDetails saveTemperatureForPilotOnLatestDuty(Double temperature, Long pilotId) throws Exception {
    PilotDuty duty = getLastDutyByPilotIdAndStatusIn(pilotId, PilotDutyState.PLANNED);
    log.info("Pilot Duty Temperature Save, latest duty: {}", duty);

    dutyActionValidation.validateSaveTemperatureForDuty(temperature, duty);
    PilotCovidDetails details = new PilotCovidDetails(duty.getId(), pilotId, temperature);
    PilotCovidDetails savedDetails = pilotCovidDetailsService.save(Collections.singletonList(details)).get(0);
    log.info("Pilot Duty Temperature Save: saved: {}", savedDetails.getId());

    if (!isDutyTemperatureWithinAllowedRange(temperature)) {
      log.info("Pilot {} on duty {} has temperature {} outside allowed range", pilotId, duty.getId(), temperature);
      DateTime timestampToMarkDutyEnd = DateTime.now();
      activityService.removeActiveActivities(duty, UserContext.getHistoryTriggerSource());
      log.info("Pilot Duty Temperature Save: removed activities");
      // Setting the report time before the duty-out gives the ended duty both a report and a
      // completion time, which the queries on actual report timestamps rely on.
      setReportingTimeForDuty(duty, timestampToMarkDutyEnd);
      getSpringProxy().processDutyOut(duty, timestampToMarkDutyEnd, null, duty.getReportingNodeId());
      log.info("Pilot Duty Temperature Save: processed duty out");
      putPilotOnCovidForcedLeave(pilotId);
      log.info("Pilot Duty Temperature Save: put on covid forced leave");
    }
    return savedDetails;
  }

  /**
   * Both bounds are inclusive and come from properties, falling back to the defaults in Constants;
   * a reading equal to either bound is allowed.
   */
  private boolean isDutyTemperatureWithinAllowedRange(Double temperature){
    Double lowerBoundForDuty = primePropertyService
            .getValueOrDefault(PrimePropertyName.ALLOWED_PILOT_TEMPERATURE_LOWER_BOUND_FOR_DUTY,
                    Constants.ALLOWED_PILOT_TEMPERATURE_LOWER_BOUND_FOR_DUTY, Double.class);
    Double upperBoundForDuty = primePropertyService
            .getValueOrDefault(PrimePropertyName.ALLOWED_PILOT_TEMPERATURE_UPPER_BOUND_FOR_DUTY,
                    Constants.ALLOWED_PILOT_TEMPERATURE_UPPER_BOUND_FOR_DUTY, Double.class);
    log.info("Pilot Duty Temperature Save: temp-lower-upper {}-{}-{}", temperature, lowerBoundForDuty, upperBoundForDuty);
    return temperature >= lowerBoundForDuty && temperature <= upperBoundForDuty;
  }

  /**
   * Adds an emergency FORCED_SICK_LEAVE starting now and lasting the configured number of days,
   * created by the system user; exceptions from leaveService propagate so that the surrounding
   * transaction rolls back.
   */
  private void putPilotOnCovidForcedLeave(Long pilotId) throws Exception {
    Integer leaveDurationInDays = primePropertyService
            .getValueOrDefault(LeaveConstants.COVID_LEAVE_DURATION_DAYS.getBase(), LeaveConstants.COVID_LEAVE_DURATION_DAYS.name(), LeaveConstants.COVID_LEAVE_DURATION_DAYS.integerValue(), Integer.class);
    log.info("Pilot Duty Temperature Save: leave duration days : {}", leaveDurationInDays);
    DateTime leaveStartTime = DateTime.now();
    leaveService.addNewLeave(pilotId,
            leaveStartTime,
            leaveStartTime.plusDays(leaveDurationInDays),
            PilotLeaveReason.FORCED_SICK_LEAVE,
            PilotLeaveReason.FORCED_SICK_LEAVE.getReason(),
            Boolean.TRUE,
            Constants.SYSTEM_USER, LeaveType.EMERGENCY);
  }

  /**
   * Handles a scheduled auto check-in. Validation failures signalled by IllegalArgumentException
   * drop the event with a log. An early event is rescheduled for the start of the check-in window;
   * late or in-window events try the geo-fence check-in at once.
   */
  @Override
  public void handleEvent(PilotAutoCheckInEvent event) {
    PilotDuty latestDuty;
    try {
      dutyActionValidation.validateAutoCheckIn(event);
      latestDuty = dutyService.getLatestDutyByUserId(event.getPilotId());
      dutyActionValidation.validateAutoCheckInDuty(latestDuty, event.getNodeDto());
    } catch (IllegalArgumentException e) {
      log.info("PilotAutoCheckInEvent validation failure {}", event, e);
      return;
    }
    log.info(
        "Auto check-in key {} pilotId {} dutyId {} ert {} executionTimestamp {}",
        event.getNodeDto(),
        event.getPilotId(),
        latestDuty.getId(),
        latestDuty.getExpectedReportTimestamp().getMillis(),
        event.getExecutionTimestamp().getMillis());
    switch (getCheckInInterval(
        latestDuty.getExpectedReportTimestamp(), event.getExecutionTimestamp())) {
      case EARLY:
        // The new time is expected report time minus the delta, which is later than this event's
        // time in the EARLY case; the reschedule still happens only while the cached state is
        // DUTY_ACCEPTED.
        createPilotAutoCheckInEvent(
            event.getPilotId(), event.getNodeDto(), getExecutionTimestampForCheckIn(
                latestDuty.getExpectedReportTimestamp(), event.getExecutionTimestamp()));
          break;
      case LATE:
      case IN_INTERVAL:
        autoCheckInPilot(
            event.getPilotId(), event.getNodeDto(), event.getExecutionTimestamp(), latestDuty);
          break;
    }
  }

  /**
   * A pilot reporting at a node is checked in the way a scheduled auto check-in is.
   */
  @Override
  public void handleEvent(DutyReportingEvent event) {
    // Copying the reporting time into the execution timestamp lets the interval check treat the
    // report as the check-in moment.
    PilotAutoCheckInEvent autoCheckInEvent = new PilotAutoCheckInEvent(event.getPilotId(), event.getNodeDto());
    autoCheckInEvent.setExecutionTimestamp(event.getExecutionTimestamp());
    handleEvent(autoCheckInEvent);
  }

  /**
   * The event fires one minute after a duty start. If the duty is still active and has been
   * reported, DNG leaves are created for the pilot up to the earlier of the duty's creation time
   * and its actual report time; otherwise the event is logged as expired.
   */
  @Override
  public void handleEvent(DutyStartEvent event) {
    Long dutyId = event.getDutyId();
    PilotDuty duty = findOne(dutyId);
    if (null != duty
        && Boolean.TRUE.equals(duty.getIsActive())
        && null != duty.getActualReportTimestamp()) {
      Long pilotId = duty.getPilotId();
      DateTime endTimestamp =
          duty.getCreatedTimestamp().isBefore(duty.getActualReportTimestamp())
              ? duty.getCreatedTimestamp()
              : duty.getActualReportTimestamp();
      pilotTrackingLeaveService.createDNGLeaves(pilotId, endTimestamp);
      return;
    }
    log.info("Event expired {}", duty);
  }

  /**
   * Triggers payout handling only when the duty is found and COMPLETED at the time the delayed
   * event fires.
   */
  @Override
  public void handleEvent(DutyEndEvent event) {
    PilotDuty duty = dutyService.findOne(event.getDutyId());
    if (null != duty && PilotDutyState.COMPLETED == duty.getDutyState()) {
      payoutEventGenerator.onDutyEnd(event.getDutyId());
    }
  }

  /**
   * Returns the pilot's first reported duty with an id above the current one, ordered by actual
   * report time.
   */
  @Override
  public PilotDuty getNextReportedDutyForPilotAndDuty(Long pilotId, Long currentDutyId) {
    return pilotDutyRepository.findTop1ByPilotIdAndIdGreaterThanAndActualReportTimestampNotNullOrderByActualReportTimestampAsc(pilotId, currentDutyId);
  }

  /**
   * Asks the node-detection service for the pilot's current node events, using a source id made of
   * a fixed prefix and the pilot id. A pilot counts as in when some event matches the node, has an
   * entry but no exit, and entered within the last day; the most recent such event is logged. A
   * null response returns false.
   */
  private boolean isPilotAlreadyIn(Long pilotId, NodeDto nodeDto) {
    Map<String, List<String>> postMap = new HashMap<>();
    postMap.put("sourceIdList", Collections.singletonList("DORTAVIK_PILOT:" + pilotId));

    ParameterizedTypeReference<List<NodeEventDto>> typeReference =
        new ParameterizedTypeReference<List<NodeEventDto>>() {};
    List<NodeEventDto> response =
        primeRestClient.post(
            gpsAthenaBaseUrl + "/nodedetection/get_current_detected_node",
            null,
            postMap,
            typeReference,
            false,
            false);
    if (null != response) {
      NodeEventDto nodeEventDto =
          response
              .stream()
              .filter(
                  r ->
                      null != r.getReferenceId()
                          && null != r.getNodeType()
                          && new NodeDto(r.getReferenceId(), r.getNodeType()).equals(nodeDto)
                          && null != r.getNodeInAt()
                          && null == r.getNodeOutAt()
                          && r.getNodeInAt().isAfter(DateTime.now().minus(Constants.MILLIS_IN_DAY)))
              .max(Comparator.comparing(NodeEventDto::getNodeInAt))
              .orElse(null);
      log.info("Received nodeEventDto {}", nodeEventDto);
      return null != nodeEventDto;
    }
    log.warn("No response received for isPilotAlreadyIn PilotId {} node {}", pilotId, nodeDto.getKey());
    return false;
  }

  /**
   * When the pilot is inside the geo-fence, records a DUTY_START through dutyActionService as a
   * system action with trigger source PILOT_APP_GPS, carrying the code of the duty's reporting
   * hub. An InvalidActionException is logged and the check-in is dropped; outside the fence
   * nothing happens.
   */
  private void autoCheckInPilot(
      Long pilotId, NodeDto nodeDto, DateTime checkInTimestamp, PilotDuty latestDuty) {
    try {
      boolean pilotInGeoFence = pilotIsInGeoFence(pilotId, nodeDto);
      log.info(
          "processing auto check in, pilotId {}, nodeId {}, checkInTimestamp {}, dutyId {}, pilotInGeoFence {} ",
          pilotId, nodeDto.getNodeId(), checkInTimestamp.getMillis(), latestDuty.getId(), pilotInGeoFence);
      if (pilotInGeoFence) {
        Hub hub = hubService.findByHubId(latestDuty.getReportingNodeId());

        dutyActionService.updatePilotActionFromSystem(
            latestDuty.getId(),
            null,
            null,
            PilotDutyActionType.DUTY_START,
            checkInTimestamp,
            HistoryTriggerSource.PILOT_APP_GPS,
            nodeDto.getNodeId(),
            nodeDto.getNodeType(),
            false,
            Constants.SYSTEM_USER,
            hub.getCode(),
            "Auto check-in by pilot GPS");
      }
    } catch (InvalidActionException e) {
      log.error("Exception while pilot check-in for id: {}", pilotId, e);
    }
  }

  /**
   * The node-detection lookup runs first; the chronos pitstop check with 0.6 is called only when
   * that lookup finds no open entry.
   */
  private boolean pilotIsInGeoFence(Long pilotId, NodeDto nodeDto) {
    return isPilotAlreadyIn(pilotId, nodeDto)
        || chronosService.isPilotAtPitstop(
            pilotId, nodeDto.getNodeId(), NodeType.PITSTOP, 0.6);
  }

  /**
   * Where a check-in time falls relative to the expected report time: before the auto check-in
   * window, inside it, or after the report time.
   */
  private enum CheckInInterval {
    EARLY,
    IN_INTERVAL,
    LATE;
  }

  /**
   * The window runs from the expected report time minus AUTO_CHECK_IN_DELTA_MINUTES up to the
   * report time, both ends inclusive. For example, with a report time of 10:00 and a delta of D
   * minutes, 10:00 itself is IN_INTERVAL, any moment after 10:00 is LATE and anything before 10:00
   * minus D is EARLY.
   */
  private CheckInInterval getCheckInInterval(
      DateTime expectedReportTimestamp, DateTime checkInTimestamp) {
    if (checkInTimestamp.isAfter(expectedReportTimestamp)) {
      return CheckInInterval.LATE;
    }
    if (checkInTimestamp.isBefore(
        expectedReportTimestamp.minusMinutes(AllocationEnums.AUTO_CHECK_IN_DELTA_MINUTES.integerValue()))) {
      return CheckInInterval.EARLY;
    }
    return CheckInInterval.IN_INTERVAL;
  }

  @Override
  public List<Long> getLatestDutyIds() {
    // The native query returns BigInteger ids, which are narrowed to long.
    return pilotDutyRepository.findLatestDutyIds().stream().map(BigInteger::longValue)
        .collect(Collectors.toList());
  }

  /**
   * Loads each distinct non-null duty id once and maps every activity id to its duty; activities
   * without a duty id, or whose duty is not found, are left out.
   */
  @Override
  public Map<Long, PilotDuty> getPilotActivityIdToDutyMap(List<PilotActivity> activities) {
    List<Long> dutyIds = activities.stream().map(PilotActivity::getPilotDutyId)
        .filter(Objects::nonNull).distinct().collect(Collectors.toList());
    Map<Long, PilotDuty> dutyMap = pilotDutyRepository.findAllById(dutyIds).stream()
        .collect(Collectors.toMap(PilotDuty::getId, x -> x));
    Map<Long, PilotDuty> activityIdToDutyMap = new HashMap<>();
    activities.stream().filter(x -> dutyMap.containsKey(x.getPilotDutyId()))
        .forEach(x -> activityIdToDutyMap.put(x.getId(), dutyMap.get(x.getPilotDutyId())));
    return activityIdToDutyMap;
  }

  @Override
  public List<PilotDuty> getDutiesByIdInAndStatusIn(List<Long> dutyIds,
      List<PilotDutyState> dutyStates) {
    // An empty or null id list returns an empty list without a query.
    if (CollectionUtils.isEmpty(dutyIds)) {
      return new ArrayList<>();
    }
    return pilotDutyRepository.findByIdInAndDutyStateIn(dutyIds, dutyStates);
  }

  /**
   * Stamps each duty with the acting user and then hard-deletes it, so confirmed duties are
   * removed too; the duties are processed one by one, each saved and cached separately.
   */
  @Override
  public void deletePilotDuties(List<PilotDuty> pilotDuties, Long userId,
      DutyDeletionReason reason) {
    pilotDuties.forEach(duty -> {
      duty.setLastUpdatedBy(userId);
      deletePilotDuty(duty, Boolean.TRUE, reason);
    });
  }
}
