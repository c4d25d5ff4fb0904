/*
 * Builds pilot availability views for hubs (pilots waiting, resting, arriving, not accepted,
 * missed activities, at client warehouses, away from home) and carries out pilot resets. Most read
 * methods follow one pattern: take pilot ids from the pilot pool cache, load the active users,
 * turn them into PilotDto through the injected service bean, and then batch-load duties,
 * activities, plans, leaves and vehicle tracking into maps keyed by pilot, duty or activity id
 * before filling fields pilot by pilot. resetPilot branches on the state of the pilot's latest
 * duty and then deletes activities, replaces duties, logs the change, refreshes the cache, runs
 * the duty post action and notifies tracking. The class's only mutable state is its injected
 * collaborators and one Random instance.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.enums.PilotState;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.converter.DisplayPilotStateConverter;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotActionRequestDTO;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.PilotDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.PrimePanelPilotData;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.UserDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilotManagement.PilotAtNodeDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.CustomVehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.enums.ArrivingFrom;
import com.dortavik.prime.tracking.pilot.common.enums.DutyDeletionReason;
import com.dortavik.prime.tracking.pilot.common.enums.HistoryTriggerSource;
import com.dortavik.prime.tracking.pilot.common.enums.LeaveStatus;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityAction;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityMissReason;
import com.dortavik.prime.tracking.pilot.common.enums.erp.OnBoardingType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityActionMissedType;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.BasicPilotInfoDTO;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.pilot.common.model.mysql.FuelPump;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Workshop;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.model.mysql.autoAllocation.PilotAllocationChangeLog;
import com.dortavik.prime.tracking.pilot.common.model.mysql.leave.PilotLeave;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.activity.PilotActivityRepository;
import com.dortavik.prime.tracking.pilot.common.service.ActivityDeletionService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityUpdateTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.ChronosService;
import com.dortavik.prime.tracking.pilot.common.service.ClientWarehouseService;
import com.dortavik.prime.tracking.pilot.common.service.DutyActionService;
import com.dortavik.prime.tracking.pilot.common.service.DutyActionValidation;
import com.dortavik.prime.tracking.pilot.common.service.DutyAutoActionService;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.FuelPumpService;
import com.dortavik.prime.tracking.pilot.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.service.LeaveService;
import com.dortavik.prime.tracking.pilot.common.service.PilotAllocationChangeLogService;
import com.dortavik.prime.tracking.pilot.common.service.PilotAvailabilityService;
import com.dortavik.prime.tracking.pilot.common.service.PilotNextCallService;
import com.dortavik.prime.tracking.pilot.common.service.PilotRestService;
import com.dortavik.prime.tracking.pilot.common.service.PilotTrackingLeaveService;
import com.dortavik.prime.tracking.pilot.common.service.PrimeNodeService;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.RcaService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTrackingTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.WorkshopService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.PilotPoolCacheService;
import com.dortavik.prime.tracking.pilot.common.util.Constants;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class PilotAvailabilityServiceImpl implements PilotAvailabilityService {

  /**
   * Shared logger; the per-pilot loops below log their failures here and carry on with the next
   * pilot.
   */
  private static final Logger log = LoggerFactory.getLogger(PilotAvailabilityServiceImpl.class);

  /**
   * Bound from the vehicle.internalurl property when the bean is created.
   */
  @Value("${vehicle.internalurl}")
  public String vehicleBaseUrl;

  @Autowired
  private ActivityService activityService;

  @Autowired
  private HubService hubService;

  @Autowired
  private UserService userService;

  @Autowired
  private DutyService dutyService;

  @Autowired
  private ActivityPlanService activityPlanService;

  /**
   * The service's own bean, injected into itself, so getPilotDtosFromUser is called through the
   * Spring-managed bean rather than through this, and any proxy behaviour on that bean applies to
   * those calls.
   */
  @Autowired
  private PilotAvailabilityService pilotAvailabilityService;

  @Autowired
  private PilotAllocationChangeLogService pilotAllocationChangeLogService;

  @Autowired
  private PrimeNodeService primeNodeService;

  @Autowired
  private ChronosService chronosService;

  @Autowired
  private ActivityUpdateTriggerService activityUpdateTriggerService;

  @Autowired
  private RcaService rcaService;

  @Autowired
  private ActivityDeletionService activityDeletionService;

  @Autowired
  private VehicleTrackingTriggerService vehicleTrackingTriggerService;

  @Autowired
  private DutyAutoActionService dutyAutoActionService;

  @Autowired
  private PrimePropertyService primePropertyService;

  @Autowired
  private PilotActivityRepository pilotActivityRepository;

  @Autowired
  private LeaveService leaveService;

  @Autowired
  private ClientWarehouseService clientWarehouseService;

  @Autowired
  private PilotRestService pilotRestService;

  @Autowired
  private FuelPumpService fuelPumpService;

  @Autowired
  private PilotPoolCacheService pilotPoolCacheService;

  @Autowired
  private DisplayPilotStateConverter displayPilotStateConverter;

  @Autowired
  private PilotNextCallService pilotNextCallService;

  @Autowired
  private WorkshopService workshopService;

  @Autowired
  private PilotTrackingLeaveService pilotTrackingLeaveService;

  @Autowired
  private DutyActionValidation dutyActionValidation;

  /**
   * Injected lazily, so Spring hands over a proxy that resolves the real DutyActionService on
   * first use. resetPilot uses it only after all duty changes are made.
   */
  @Autowired
  @Lazy
  private DutyActionService dutyActionService;

  /**
   * Source of the transaction ids shared by all activity deletions in one reset call; each
   * deletion batch draws one fresh random long.
   */
  private Random random = new Random();

  /**
   * Maps each user in order to a PilotDto through updateFromUser, with no onboarding type. The
   * output list has the same size and order as the input.
   */
  @Override
  public List<PilotDto> getPilotDtosFromUser(List<User> availablePilots) {
    List<PilotDto> pilotDtoList = new ArrayList<>();
    for (User user : availablePilots) {
      pilotDtoList.add(getPilotDtoFromUser(user));
    }
    return pilotDtoList;
  }

  /**
   * Like the one-argument form, but looks up each user's cache entry by id so that an onboarding
   * type can be applied. A user with no entry in the map still gets a DTO, using the RELAY
   * default.
   */
  @Override
  public List<PilotDto> getPilotDtosFromUser(List<User> availablePilots, Map<Long, PilotCacheObject> pilotStateMap) {
    List<PilotDto> pilotDtoList = new ArrayList<>();
    for (User user : availablePilots) {
      pilotDtoList.add(getPilotDtoFromUser(user, pilotStateMap.get(user.getId())));
    }
    return pilotDtoList;
  }

  /**
   * Uses the cached onboarding type when the cache entry and its type are both present, and falls
   * back to OnBoardingType.RELAY in every other case, including a null cacheObject.
   */
  private PilotDto getPilotDtoFromUser(User pilot, PilotCacheObject cacheObject) {
    PilotDto tmpDto = new PilotDto();
    OnBoardingType onBoardingType = null;
    if (cacheObject != null && cacheObject.getOnBoardingType() != null) {
      onBoardingType = cacheObject.getOnBoardingType();
    } else {
      onBoardingType = OnBoardingType.RELAY;
    }
    tmpDto.updateFromUserWithBoardingType(pilot, onBoardingType);
    return tmpDto;
  }

  private PilotDto getPilotDtoFromUser(User pilot) {
    PilotDto tmpDto = new PilotDto();
    tmpDto.updateFromUser(pilot);
    return tmpDto;
  }

  /**
   * Collects cache entries in WAITING_AT_NODE state at pitstop nodes. Without forReport it looks
   * only at the given hub. With forReport it ignores hubCode and merges the waiting pilots of
   * every active real hub. A Set is returned, so an entry found twice is kept once.
   */
  private Set<PilotCacheObject> getAvailableStates(String hubCode, Boolean forReport) {
    Set<PilotCacheObject> availablePilotStates = new HashSet<>();
    // forReport is unboxed here, so it must not be null.
    if (!forReport) {
      Long hubId = hubService.findByHubCode(hubCode).getId();
      availablePilotStates = new HashSet<>(
          pilotPoolCacheService.getPilotsAtNodeWithState(
              new NodeDto(hubId, NodeType.PITSTOP), PilotState.WAITING_AT_NODE));
    } else {
      // Report mode resolves each active real hub's code and then looks each one up again by code
      // to get the id for the cache query.
      List<Hub> hubs = hubService.getAllActiveRealHubs();
      List<String> hubCodes = new ArrayList<>();
      if(!CollectionUtils.isEmpty(hubs))
      {
        hubs.forEach( hub -> hubCodes.add(hub.getCode()));
      }
      for(String hub : hubCodes) {
        Long hubId = hubService.findByHubCode(hub).getId();
        availablePilotStates.addAll(new HashSet<>(
            pilotPoolCacheService.getPilotsAtNodeWithState(
                new NodeDto(hubId, NodeType.PITSTOP), PilotState.WAITING_AT_NODE)));

      }
    }
    return availablePilotStates;
  }

  /**
   * Lists pilots waiting at the hub's pitstop node, with rest hours, a leave flag and their
   * available-since time filled in. In report mode the waiting pilots come from all active real
   * hubs, and the user query then keeps only those whose parent hub is hubCode.
   */
  @Override
  public List<PilotDto> getAvailablePilotsAtHub(String hubCode, Boolean forReport) {
    // The query node is always this hub's pitstop, even in report mode, so rest hours are measured
    // only against activities that ended at this hub.
    NodeDto queryNodeDto = new NodeDto(hubService.findByHubCode(hubCode).getId(),
        NodeType.PITSTOP);

    // get pilots waiting at node from hub node
    Set<PilotCacheObject> availablePilotStates = getAvailableStates(hubCode, forReport);
    List<Long> availablePilotIds = new ArrayList<>();
    for (PilotCacheObject pilotStates : availablePilotStates) {
      availablePilotIds.add(pilotStates.getPilotId());
    }
    List<User> availablePilots = null;
    if(!forReport) {
      // Only active users are kept, so a cached pilot whose user is inactive drops out of the
      // result here.
      availablePilots = userService.findByIdInAndIsActive(availablePilotIds, true);
    } else {
      availablePilots = userService.findByIdInAndParentHubCodeAndIsActiveIsTrue(availablePilotIds, hubCode);
    }

    // toMap has no merge function, so the cached states must carry distinct pilot ids or collect
    // throws IllegalStateException.
    Map<Long, PilotCacheObject> pilotStateMap = availablePilotStates.stream().collect(Collectors.toMap(PilotCacheObject::getPilotId, x-> x));

    List<PilotDto> pilotDtoList = pilotAvailabilityService.getPilotDtosFromUser(availablePilots, pilotStateMap);

    populateFieldsForAvailablePilotsAtNode(queryNodeDto, pilotStateMap, pilotDtoList);

    return pilotDtoList;
  }

  /**
   * Adds, for each waiting pilot, the rest hours since its last completed activity ending at
   * queryNodeDto, a flag for approved leave starting within the window, and the cache NAT as the
   * available-since time. It runs one batched query per data kind instead of one per pilot.
   */
  private void populateFieldsForAvailablePilotsAtNode(NodeDto queryNodeDto, Map<Long, PilotCacheObject> pilotStateMap, List<PilotDto> pilotDtoList) {
    // Only IN_PROGRESS duties count: rest hours are computed only for pilots who are still on an
    // open duty.
    Map<Long,PilotDuty> pilotIdToCurrentPilotDuty =
        dutyService.getLatestDutyOfDutyStateForPilotIdIn(pilotDtoList.stream().map(x -> x.getId()).collect(Collectors.toList()), Collections.singletonList(PilotDutyState.IN_PROGRESS));

    Map<Long, List<PilotActivity>> dutyIdToActivityMap =
        activityService.getDutyIdToActivityListMap(pilotIdToCurrentPilotDuty.values().stream().map(PilotDuty::getId).collect(Collectors.toList()));

    // Approved leaves overlapping the window from now to half of Constants.MILLIS_IN_DAY ahead,
    // used only to flag an upcoming leave.
    List<PilotLeave> pilotLeaves = leaveService
            .getLeavesByPilotIdInAndStatusAndLeaveTimeBetween(
                    pilotDtoList.stream().map(UserDto::getId).collect(Collectors.toList()),
                    DateTime.now(), DateTime.now().plus(Constants.MILLIS_IN_DAY / 2),
                    LeaveStatus.APPROVED
            );

    // When a pilot has several matching leaves, the merge keeps the one that starts earlier. For
    // example, leaves starting at 14:00 and 11:00 collapse to the 11:00 leave.
    Map<Long, PilotLeave> pilotLeaveMap =
        pilotLeaves.stream().collect(Collectors.toMap(PilotLeave::getPilotId, x -> x, (l1, l2) -> l1.getStartTimestamp().isBefore(l2.getStartTimestamp()) ? l1 : l2));

    pilotDtoList.forEach(pilotDto -> {

      // Every DTO here came from an id in pilotStateMap, so the lookup finds an entry. The NAT
      // read from it is then used for both rest hours and available-since.
      DateTime nat = pilotStateMap.get(pilotDto.getId()).getNextAvailableTimestamp();

      PilotDuty currDuty = pilotIdToCurrentPilotDuty.get(pilotDto.getId());
      if(currDuty != null) {

        List<PilotActivity> activities = dutyIdToActivityMap.get(currDuty.getId());
        if(!CollectionUtils.isEmpty(activities)) {
          // Only COMPLETED activities whose end node equals the query hub's pitstop node count
          // toward rest.
          List<PilotActivity> activitiesEndingAtQueryNode = activities.stream().filter(x -> ActivityStatus.COMPLETED.equals(x.getActivityStatus()) && x.getEndNode().equals(queryNodeDto)).collect(Collectors.toList());
          // Sorted newest completion first, so element 0 is the most recent arrival at this hub.
          activitiesEndingAtQueryNode.sort(Comparator.comparing(PilotActivity::getActualCompletionTime).reversed());
          if(!CollectionUtils.isEmpty(activitiesEndingAtQueryNode)) {
            // Rest hours in millis equal cache NAT minus the latest completion time at this node.
            // For example, arriving at 10:00 with a NAT of 14:00 gives 14,400,000.
            pilotDto.setRestHoursInMillis(
                    nat.getMillis() - activitiesEndingAtQueryNode.get(0).getActualCompletionTime().getMillis()
            );
          }
        }

      }
      // The flag is only ever set to TRUE here; pilots without a matching leave keep whatever
      // value the DTO already had.
      if (pilotLeaveMap.containsKey(pilotDto.getId()))
        pilotDto.setLeaveStartsInFuture(Boolean.TRUE);

      pilotDto.setAvailableSinceTimeStamp(
              nat
      );
    });
  }

  /**
   * Lists pilots cached in REST or LEAVE state at the hub's node, adding their NAT and initial NAT
   * from the cache, rest hours after their last completed duty, last and next call times, and an
   * upcoming-leave flag.
   */
  @Override
  public List<PilotDto> getRestPilotsAtHub(String hubCode) {
    List<PilotCacheObject> restPilotStates =
        pilotPoolCacheService.getPilotsAtNodeWithStateIn(hubService.getNodeDto(hubCode),
            Arrays.asList(PilotState.REST, PilotState.LEAVE));
    // toMap without a merge function expects each pilot id to appear once among the REST and LEAVE
    // entries.
    Map<Long, PilotCacheObject> restingPilotStateMap =
        restPilotStates.stream().collect(Collectors.toMap(PilotCacheObject::getPilotId, x -> x));
    List<Long> restPilotIds = new ArrayList<>(restingPilotStateMap.keySet());
    // The ids keep every cached resting pilot, but DTOs are built only for active users. The later
    // batch lookups may therefore hold entries that are never read.
    List<User> restPilots = userService.findByIdInAndIsActive(restPilotIds, true);
    List<PilotDto> restingPilotsDto = pilotAvailabilityService.getPilotDtosFromUser(restPilots, restingPilotStateMap);
    restingPilotsDto.forEach(pilotDto -> {
      pilotDto.setNextAvailableTimeStamp(restingPilotStateMap.get(pilotDto.getId()).getNextAvailableTimestamp());
      pilotDto.setIntitalNAT(restingPilotStateMap.get(pilotDto.getId()).getInitialNAT());
    });

    // Last Closed duty for rest driver
    Map<Long,PilotDuty> pilotIdToLastPilotDuty =
        dutyService.getLatestDutyOfDutyStateForPilotIdIn(
            restPilotIds,
            Collections.singletonList(PilotDutyState.COMPLETED)
        );

    List<PilotLeave> pilotLeaves = leaveService
            .getLeavesByPilotIdInAndStatusAndLeaveTimeBetween(
                    restPilotIds,
                    DateTime.now(), DateTime.now().plus(Constants.MILLIS_IN_DAY / 2),
                    LeaveStatus.APPROVED
            );

    Map<Long, PilotLeave> pilotLeaveMap =
            pilotLeaves.stream().collect(Collectors.toMap(PilotLeave::getPilotId, x -> x, (l1, l2) -> l1.getStartTimestamp().isBefore(l2.getStartTimestamp()) ? l1 : l2));

    // Get the list of PilotActivity for the given PilotDuty
    Map<Long, List<PilotActivity>> dutyIdToActivityMap = activityService.getDutyIdToActivityListMap(
            pilotIdToLastPilotDuty.values().stream().map(PilotDuty::getId).collect(Collectors.toList())
    );

    // Batched call history for all resting pilots; a pilot with no call gets a null previous or
    // next call time.
    Map<Long, DateTime> pilotIdToLastCall = pilotNextCallService.getPilotIdToLastCalledTimestampMap(restPilotIds);
    Map<Long, DateTime> pilotIdToNextCall = pilotNextCallService.getPilotIdToNextScheduledCallTimestamp(restPilotIds);

    restingPilotsDto.forEach(
            pilotDto -> {

              // Errors for one pilot are logged and skipped, so that pilot keeps its cache NAT
              // fields while the rest of the list is still returned.
              try {

                // latest Pilot duty
                PilotDuty latestClosedDuty = pilotIdToLastPilotDuty.get(pilotDto.getId());

                if(latestClosedDuty != null) {
                  pilotDto.setLastDutyCompletionTimeStamp(latestClosedDuty.getActualCompletionTimestamp());

                  // The NAT implied by the closed duty comes from PilotRestService, working from
                  // the duty and its activities, which may be null if none were found.
                  DateTime nextAvailableTime = pilotRestService.getNextAvailabilityTimeAfterDuty(latestClosedDuty, dutyIdToActivityMap.get(latestClosedDuty.getId()));

                  // Rest hours equal the NAT after the duty minus that duty's actual completion
                  // time, for example 22:00 minus 12:00 gives 36,000,000 ms.
                  pilotDto.setRestHoursInMillis(nextAvailableTime.getMillis() - pilotDto.getLastDutyCompletionTimeStamp().getMillis());
                }

                pilotDto.setPreviousCallTimestamp(pilotIdToLastCall.get(pilotDto.getId()));
                pilotDto.setNextCallTimestamp(pilotIdToNextCall.get(pilotDto.getId()));
              } catch (Exception e) {
                log.error("Exception while fetching NAT for rest pilot {}", pilotDto.getId(), e);
              }
              // Placed outside the try block, so the leave flag is set even when the NAT lookup
              // above failed.
              if (pilotLeaveMap.containsKey(pilotDto.getId()))
                pilotDto.setLeaveStartsInFuture(Boolean.TRUE);
            }
    );

    return restingPilotsDto;
  }


  /**
   * Builds DTOs for pilots whose home node is the given node and who are cached in DUTY_ACCEPTED
   * state, meaning they are expected to report from home. It fills expected report time, duty
   * creation time and an initial NAT taken from the last closed duty and pushed past the end of
   * the last completed leave.
   */
  private List<PilotDto> getPilotsArrivingFromHome(NodeDto node, String hubCode) {
    // One reference time is shared by the leave lookups, so both leave queries use the same
    // instant.
    DateTime referenceTime = DateTime.now();
    List<PilotCacheObject> pilotsArrivingFromHome = pilotPoolCacheService
            .getPilotsWithHomeNodeAndState(node, PilotState.DUTY_ACCEPTED);

    Map<Long, PilotCacheObject> pilotCacheMap = pilotsArrivingFromHome.stream()
            .collect(Collectors.toMap(PilotCacheObject::getPilotId, x -> x));
    List<PilotDto> notReportedDto = pilotAvailabilityService.getPilotDtosFromUser(
            userService
                    .findByIdInAndIsActive(new ArrayList<>(pilotCacheMap.keySet()), true),
            pilotCacheMap);

    List<Long> pilotIds = new ArrayList<>(pilotCacheMap.keySet());
    // get pilot duty
    Map<Long, PilotDuty> pilotDutyMap = dutyService.getLatestDutyOfDutyStateForPilotIdIn(
            pilotIds, Collections.singletonList(PilotDutyState.PLANNED));

    // get last closed Duty of pilot
    Map<Long,PilotDuty> lastDutyMap = dutyService.getLatestDutyOfDutyStateForPilotIdIn(
            pilotIds,
            new ArrayList<>(Collections.singletonList(PilotDutyState.COMPLETED)));
    // get activities of the last closed duties
    List<Long> dutyIds = lastDutyMap.values().stream().map(PilotDuty::getId).collect(Collectors.toList());
    Map<Long, List<PilotActivity>> lastDutyIdToActivityMap = activityService.getDutyIdToActivityListMap(dutyIds);
    // get leave map for pilot ids
    Map<Long, PilotLeave> leaveMap = leaveService.getLastCompletedLeaveMap(pilotIds,referenceTime);

    List<PilotLeave> pilotLeaves = leaveService.getLeavesByPilotIdInAndStatusAndLeaveTimeBetween(
            pilotIds,
            referenceTime, referenceTime.plus(Constants.MILLIS_IN_DAY / 2), LeaveStatus.APPROVED);
    Map<Long, PilotLeave> futureLeaveMap = pilotLeaves.stream()
            .collect(Collectors
                    .toMap(PilotLeave::getPilotId, x -> x, (l1, l2) -> l1.getStartTimestamp().isBefore(l2.getStartTimestamp()) ? l1 : l2));

    for (PilotDto pilotDto : notReportedDto) {
      Long pilotId = pilotDto.getId();
      PilotDuty pilotDuty = pilotDutyMap.get(pilotId);

      // The HOME marker is set before the duty check, so a pilot skipped below still appears in
      // the result marked HOME but without arrival fields.
      pilotDto.setArrivingFrom(ArrivingFrom.HOME);

      if (pilotDuty == null) {
        log.warn("Pilot state mismatch for arriving from home pilots: pilot id: {}, duty is null",
                pilotDto.getId());
        continue;
      }

      pilotDto.setArrivingInTimeStamp(pilotDuty.getExpectedReportTimestamp());
      pilotDto.setArrivingFromNode(hubCode);
      pilotDto.setDutyCreationTimestamp(pilotDuty.getCreatedTimestamp());

      // Starts from the NAT already on the DTO and is replaced only when a last completed duty
      // exists.
      DateTime initialNAT = pilotDto.getNextAvailableTimeStamp();
      if (lastDutyMap.containsKey(pilotId)) {
        // NAT after the last closed duty
        PilotDuty latestClosedDuty = lastDutyMap.get(pilotId);
        initialNAT =
                pilotRestService.getNextAvailabilityTimeAfterDuty(
                        latestClosedDuty,
                        lastDutyIdToActivityMap.get(latestClosedDuty.getId())
                );
        // push NAT past the end of the last completed leave
        if(leaveMap.containsKey(pilotId)) {
          PilotLeave lastCompletedLeave = leaveMap.get(pilotId);
          // The NAT moves only forward. For example, a duty-based NAT of 08:00 and a leave ending
          // at 10:00 give an initial NAT of 10:00, while a leave ending at 06:00 leaves it at
          // 08:00.
          if(lastCompletedLeave.getEndTimestamp().isAfter(initialNAT))
            initialNAT = lastCompletedLeave.getEndTimestamp();
        }
      }
      if (futureLeaveMap.containsKey(pilotId))
        pilotDto.setLeaveStartsInFuture(Boolean.TRUE);
      pilotDto.setIntitalNAT(initialNAT);
    }

    return notReportedDto;
  }

  /**
   * Combines pilots arriving from home at this hub with pilots whose in-progress activity ends at
   * this hub's pitstop. The home group is listed first and the away group follows.
   */
  @Override
  public List<PilotDto> getArrivingPilotsAtHub(String hubCode) {
    Hub hub = hubService.findByHubCode(hubCode);
    DateTime referenceTime = DateTime.now();

    // get pilots arriving from home
    NodeDto node = new NodeDto(hub.getNodeId(), NodeType.PITSTOP);
    List<PilotDto> notReportedDto = getPilotsArrivingFromHome(node, hubCode);

    // get pilots arriving from trip
    List<PilotActivity> incomingActivities = activityService.getInProgressPilotActivitiesByEndHubIdAndEndHubType(hub.getId(), NodeType.PITSTOP);
    List<Long> incomingPilotIds = incomingActivities.stream()
            .map(PilotActivity::getPilotId)
            .collect(Collectors.toList());

    // Latest IN_PROGRESS duty id per incoming pilot, used to drop activities that belong to an
    // older duty.
    Map<Long, Long> pilotLastDutyIds = dutyService.getPilotIdToLatestDutyIdMap(incomingPilotIds, Collections.singletonList(PilotDutyState.IN_PROGRESS));

    // Get latest activity for pilot , if its duty is still open.
    Map<Long, PilotActivity> pilotActivityMap = new HashMap<>();

    // An activity is kept only if its duty is the pilot's current in-progress duty. If a pilot has
    // several such activities, the one iterated last wins the map slot.
    for(PilotActivity pilotActivity : incomingActivities){
      if(null!=pilotLastDutyIds.get(pilotActivity.getPilotId()) && pilotLastDutyIds.get(pilotActivity.getPilotId()).equals(pilotActivity.getPilotDutyId())){
        pilotActivityMap.put(pilotActivity.getPilotId(),pilotActivity);
      }
    }
    // activity id to start plan map
    Map<Long, PilotActivityPlan> activityIdToStartPlanMap = activityPlanService.getActivityIdToStartPlanMap(
            incomingActivities.stream()
                    .map(PilotActivity::getId)
                    .collect(Collectors.toList()));

    // get state of pilots
    Map<Long, PilotCacheObject> pilotCacheObjectMap = pilotPoolCacheService.get(pilotActivityMap.keySet(), true);

    List<PilotDto> incomingDtos = pilotAvailabilityService.getPilotDtosFromUser(
            userService.findByIdInAndIsActive(new ArrayList<>(pilotActivityMap.keySet()), true),
            pilotCacheObjectMap);

    // Leaves are queried for all incoming pilot ids, but only the DTOs built above read the map.
    List<PilotLeave> pilotLeaves = leaveService.getLeavesByPilotIdInAndStatusAndLeaveTimeBetween(
            incomingPilotIds,
            referenceTime, referenceTime.plus(Constants.MILLIS_IN_DAY / 2), LeaveStatus.APPROVED);
    Map<Long, PilotLeave> pilotLeaveMap = pilotLeaves.stream()
            .collect(Collectors
                    .toMap(PilotLeave::getPilotId, x -> x, (l1, l2) -> l1.getStartTimestamp().isBefore(l2.getStartTimestamp()) ? l1 : l2));

    for (PilotDto pilotDto : incomingDtos) {

      // A failure for one pilot is logged. That pilot stays in the list with whatever fields were
      // set before the error.
      try {

        PilotActivity pilotActivity = pilotActivityMap.get(pilotDto.getId());

        pilotDto.setArrivingFrom(ArrivingFrom.AWAY);
        pilotDto.setArrivingInTimeStamp(pilotActivity.getExpectedCompletionTimestamp());
        pilotDto.setTripStartTime(pilotActivity.getActualStartTimestamp());
        pilotDto.setVehicleNumber(pilotActivity.getVehicleNumber());

        // The source node is shown using its display string from PrimeNodeService rather than a
        // raw id.
        pilotDto.setArrivingFromNode(
                primeNodeService
                        .getDisplayStringFromTypeAndId(
                                pilotActivity.getStartNodeType(),
                                pilotActivity.getStartNodeId()));

        PilotActivityPlan plan = activityIdToStartPlanMap.get(pilotActivity.getId());
        // The pilot role is taken from the activity's start plan. Without a plan it is left unset.
        if(plan != null) {
          pilotDto.setPilotRole(
                  plan.getPilotRole()
          );
        }

        if (pilotLeaveMap.containsKey(pilotDto.getId()))
          pilotDto.setLeaveStartsInFuture(Boolean.TRUE);
      } catch (Exception e) {
        log.error("Error while fetching activity data for pilot {}", pilotDto.getId(), e);
      }
    }

    List<PilotDto> finalList = new ArrayList<>();
    finalList.addAll(notReportedDto);
    finalList.addAll(incomingDtos);

    return finalList;
  }

  /**
   * Resets a pilot to the given hub. It validates the request, then chooses a path from the latest
   * duty: PLANNED replaces the duty, IN_PROGRESS rewrites open activities, and COMPLETED or no
   * duty opens a new in-progress duty. If the duty was reset it logs the change, refreshes the
   * cache and runs the DUTY_ACCEPT post action. Finally it notifies tracking of the deleted
   * activities and, for PSE-triggered resets, adjusts overlapping leave.
   */
  @Override
  public void resetPilot(Long pilotId, Long hubId, NodeType nodeType, Long associatedUserId, String reason, HistoryTriggerSource triggerSource) throws Exception {

    log.info("resetPilot request pilotId {} hubId {} nodeType {} associatedUserId {} reason {} triggerSource {}",
        pilotId, hubId, nodeType, associatedUserId, reason, triggerSource);

    // A single timestamp is used as the start of any new duty and as the basis for the leave
    // adjustment, so both agree.
    DateTime resetTime = DateTime.now();
    Hub hub = hubService.findByHubId(hubId);

    // Processing a request to reset a pilot
    log.info("Pilot reset requested for pilotId: {}", pilotId);
    PilotCacheObject oldPilotStates = pilotPoolCacheService.get(pilotId, true);

    // A pilot missing from the cache, or not returned because inactive, ends the reset silently
    // with only a log entry and no exception.
    if (oldPilotStates == null) {
      log.error("Pilot reset error, pilot state not found/inactive PilotId {}", pilotId);
      return;
    }
    NodeDto oldNodeDto = oldPilotStates.getCurrentNodeDto();
    // validateReset throws PrimeException to refuse the reset before any duty or activity changes
    // are made.
    validateReset(oldPilotStates, oldNodeDto, hubId, associatedUserId);

    boolean dutyReset = false;
    // Cleared only on the in-progress path, so the DUTY_ACCEPT post action runs for planned,
    // completed and no-duty resets but not when open activities were rewritten.
    boolean sendCashlessEvent = true;
    // get last Duty
    PilotDuty lastDuty = dutyService.getLatestDutyByUserId(pilotId);
    // Filled by the helper methods with the ids of every activity they delete, and used at the end
    // to look up affected node trackings.
    List<Long> activityIdsDeleted = new ArrayList<>();
    PilotDuty dutyCreatedAfterReset = null;
    if (lastDuty != null) {
      log.info("resetPilot lastDuty: {} with state: {}", lastDuty.getId(), lastDuty.getDutyState());
      // PLANNED duty: its open activities are deleted, the duty itself is deleted, and a new
      // in-progress duty starting at the hub takes its place.
      if (lastDuty.getDutyState() == PilotDutyState.PLANNED) {
        dutyCreatedAfterReset = processDutyResetWithPlannedDuty(lastDuty, activityIdsDeleted, reason, hub,
            associatedUserId, resetTime);
        dutyReset = true;
      } else if(lastDuty.getDutyState() == PilotDutyState.IN_PROGRESS){
        // IN_PROGRESS duty: the duty is kept and its open activities are adjusted. The reset
        // counts only if the helper reports that something changed.
        Boolean updateAndSyncPilotState = processDutyResetWithInProgressDuty(hub, lastDuty, reason,
            activityIdsDeleted, associatedUserId);
        if (updateAndSyncPilotState) {
          dutyReset = true;
          sendCashlessEvent = false;
        }
      } else if(lastDuty.getDutyState() == PilotDutyState.COMPLETED){
        // A new duty may be created only if dutyActionValidation allows it for this pilot; its
        // exception aborts the reset before creation.
        dutyActionValidation.validateDutyCreationPermission(pilotId);
        dutyCreatedAfterReset = dutyService
            .createAndSaveNewInProgressPilotDuty(pilotId, new NodeDto(hub.getId(),
                NodeType.PITSTOP, hub.getCode()), resetTime);
        dutyReset = true;
      }
    } else {
      // pilot has no duty yet, start a new one at the reset hub
      dutyActionValidation.validateDutyCreationPermission(pilotId);
      dutyCreatedAfterReset = dutyService.createAndSaveNewInProgressPilotDuty(pilotId,
          new NodeDto(hub.getId(), NodeType.PITSTOP, hub.getCode()), resetTime);
      dutyReset = true;
    }
    // When the in-progress path reports no change, logging, cache refresh and the post action are
    // all skipped, but the tracking trigger below still runs.
    if (dutyReset) {
      if (lastDuty != null) {
        log.info("last duty is reset and Id is : {}", lastDuty.getId());
        pilotAllocationChangeLogService.logPilotDutyReset(lastDuty, associatedUserId, reason, hubId, nodeType, oldNodeDto);
      }
      // The cache is refreshed after all duty and activity changes, so the pilot's cached state
      // reflects the new duty.
      pilotPoolCacheService.update(pilotId);
      // On the in-progress path no duty is created, so the latest duty is reloaded here;
      // sendCashlessEvent is false on that path anyway.
      if (null == dutyCreatedAfterReset) {
        log.info("resetPilot dutyCreatedAfterReset is null; getting latest duty");
        dutyCreatedAfterReset = dutyService.getLatestDutyByUserId(pilotId);
      }

      if (null != dutyCreatedAfterReset && sendCashlessEvent) {
        log.info("resetPilot: dutyCreatedAfterReset : {}", dutyCreatedAfterReset.getId());
        dutyActionService.dutyPostAction(PilotActionRequestDTO.builder().actionType(PilotDutyActionType.DUTY_ACCEPT).build(), dutyCreatedAfterReset);
      } else {
        log.info("resetPilot: dutyCreatedAfterReset is null, dutyPostAction not called");
      }
    }

    log.info("fetch vehicle node tracking from activity plans");
    // Maps the deleted activity ids to their vehicle node tracking ids. The list is empty when
    // nothing was deleted.
    List<Long> nodeTrackingIds = activityPlanService.getNodeTrackingIdsForActivityIds(activityIdsDeleted);
    activityUpdateTriggerService.triggerUpdateOnPilotReset(pilotId, associatedUserId, nodeTrackingIds);

    // The leave adjustment applies only to PSE-triggered resets that actually reset a duty and did
    // not start from an in-progress duty. It uses a time one minute before the reset.
    if (dutyReset && triggerSource.equals(HistoryTriggerSource.PSE) && (lastDuty == null || !lastDuty.getDutyState().equals(PilotDutyState.IN_PROGRESS))) {
      pilotTrackingLeaveService.updateOverlappingPilotLeaveOnPilotReport(pilotId, resetTime.minusMinutes(1));
    }
    log.info("pilot reset completed successfully duty");
  }

  /**
   * Checks the sequence-0 plan of each given activity. Plans without a vehicle node tracking id
   * are skipped. The first plan for which isAdvancePendingForTrackingId returns false raises a
   * PrimeException, which aborts the reset before any deletion.
   */
  private void validateForAdvanceCash(List<PilotActivity> activities) {
    List<Long> activityIds = activities.stream().map(PilotActivity::getId).collect(Collectors.toList());
    Map<Long, PilotActivityPlan> activityIdToPlan = activityPlanService.getActivityIdToPlanAndSeq(activityIds, 0);
    activityIdToPlan.values().stream()
        .filter(plan -> null != plan.getVehicleNodeTrackingId())
        .forEach(plan -> {
          if(!vehicleTrackingTriggerService.isAdvancePendingForTrackingId(plan.getVehicleNodeTrackingId())) {
            throw new PrimeException("Trip advance has been given for this pilot. Please cancel the advance to reset this pilot.");
          }
        });
  }

  /**
   * Replaces a PLANNED duty. The advance check runs first, then every IN_PROGRESS or PLANNED
   * activity is deleted under one transaction id, the duty is deleted with reason PILOT_RESET, and
   * a new in-progress duty is opened at the hub's pitstop starting at resetTime. The new duty is
   * returned.
   */
  private PilotDuty processDutyResetWithPlannedDuty(PilotDuty lastDuty, List<Long> activityIdsDeleted, String reason,
                                                 Hub hub, Long associatedUserId, DateTime resetTime) throws Exception {
    List<PilotActivity> activityList =
        activityService.getPilotActivitiesByDutyAndStatusIn(
            lastDuty.getId(),
            Arrays.asList(ActivityStatus.IN_PROGRESS, ActivityStatus.PLANNED));
    validateForAdvanceCash(activityList);

    // One random id groups all deletions of this reset call.
    Long transactionId = random.nextLong();
    if (!CollectionUtils.isEmpty(activityList)) {
      // Each id is recorded before its deletion, so an id is already in the list if that deletion
      // throws.
      for (PilotActivity p : activityList) {
        activityIdsDeleted.add(p.getId());
        activityDeletionService.deleteThisActivity(p, ActivityMissReason.OTHERS, transactionId, reason,
                associatedUserId, null);
      }
    }
    dutyService.deletePilotDuty(lastDuty, true, DutyDeletionReason.PILOT_RESET);
    return dutyService.createAndSaveNewInProgressPilotDuty(lastDuty.getPilotId(),
        new NodeDto(hub.getId(), NodeType.PITSTOP, hub.getCode()), resetTime);
  }

  /**
   * Adjusts an IN_PROGRESS duty's open activities and returns whether the pilot's state must be
   * treated as changed. With no open activities it returns true only when the cached current node
   * differs from the reset hub's pitstop; otherwise it is true if any activity was deleted or
   * auto-completed.
   */
  private Boolean processDutyResetWithInProgressDuty(Hub hub, PilotDuty lastDuty, String reason,
                                                 List<Long> activityIdsDeleted, Long associatedUserId) throws Exception {
    List<PilotActivity> activityList =
        activityService.getPilotActivitiesByDutyAndStatusIn(
            lastDuty.getId(),
            Arrays.asList(ActivityStatus.IN_PROGRESS, ActivityStatus.PLANNED));
    validateForAdvanceCash(activityList);
    boolean updateAndSyncPilotState = false;
    // Built without a hub code, and compared with activity start and end nodes and the cached
    // current node through NodeDto equality.
    NodeDto resetHub = new NodeDto(hub.getId(), NodeType.PITSTOP);
    if (CollectionUtils.isEmpty(activityList)) {
      // The pilot was already found in the cache at the start of resetPilot, so this lookup is
      // expected to succeed.
      PilotCacheObject pilotStates = pilotPoolCacheService.get(lastDuty.getPilotId(), true);
      return !pilotStates.getCurrentNodeDto().equals(resetHub);
    }

    Long transactionId = random.nextLong();
    // Every activity is processed even after one reports a change; the flag only accumulates true.
    for (PilotActivity p : activityList) {
      if(modifyActivityOnPilotReset(lastDuty, hub, p, resetHub, transactionId, reason,
          activityIdsDeleted, associatedUserId)) {
        updateAndSyncPilotState = true;
      }
    }
    return updateAndSyncPilotState;
  }

  /**
   * Decides what happens to one open activity during an in-progress reset. If the pilot is at the
   * hub's pitstop according to chronosService with argument 10.0, activities that neither start
   * nor end at the hub are deleted, and a PLANNED activity ending at the hub is auto-completed or
   * the reset fails. If the pilot is not at the pitstop, the activity is always deleted.
   */
  private boolean modifyActivityOnPilotReset(PilotDuty lastDuty, Hub hub, PilotActivity p,
                                             NodeDto resetHub, Long transactionId,
                                             String reason, List<Long> activityIdsDeleted,
                                             Long associatedUserId) throws Exception {
    boolean updateAndSyncPilotState = false;
    if (chronosService.isPilotAtPitstop(lastDuty.getPilotId(), hub.getId(), NodeType.PITSTOP,
        10.0)) {
      // Activities that start at the reset hub are kept when the pilot is there, as are
      // IN_PROGRESS activities that end there.
      if (!p.getEndNode().equals(resetHub)
          && !p.getStartNode().equals(resetHub)) {
        activityDeletionService
            .deleteThisActivity(p, ActivityMissReason.OTHERS, transactionId, reason,
                associatedUserId, null);
        activityIdsDeleted.add(p.getId());
        updateAndSyncPilotState = true;
      }
      // A PLANNED activity ending at the hub must be auto-completed. If dutyAutoActionService
      // reports failure, a PrimeException naming the vehicle, when known, stops the reset.
      if (p.getActivityStatus() == ActivityStatus.PLANNED && p.getEndNode().equals(resetHub)) {
        boolean activityCompleted = dutyAutoActionService
            .autoCompletePlannedActivity(p);
        if (!activityCompleted) {
          throw new PrimeException("Cannot Reset. Please complete the pending pilot activity " + (
              p.getVehicleNumber() != null ? "on vehicle " + p.getVehicleNumber()
                  : "") + " first.");
        }
        updateAndSyncPilotState = true;
      }

    } else {
      activityDeletionService
          .deleteThisActivity(p, ActivityMissReason.OTHERS, transactionId, reason,
              associatedUserId, null);
      activityIdsDeleted.add(p.getId());
      updateAndSyncPilotState = true;
    }
    return updateAndSyncPilotState;
  }

  /**
   * Finds activities at the hub's pitstop whose expected action time has passed: a PLANNED
   * activity whose expected start is in the past, or an IN_PROGRESS activity whose expected
   * completion is in the past. Only activities on the pilot's latest open (IN_PROGRESS or PLANNED)
   * duty are kept, and they are turned into one DTO per missed action.
   */
  @Override
  public List<PilotDto> getMissedPilotActivitiesForHub(String hubCode) {
    Hub hub = hubService.findByHubCode(hubCode);
    NodeDto nodeDto = new NodeDto(hub.getId(), NodeType.PITSTOP);
    List<PilotActivity> relevantPilotActivities = new ArrayList<>();
    // Activities are gathered from two queries, those starting at the pitstop and those ending
    // there. An activity that does both appears twice in the list until the per-pilot HashSet
    // later merges equal entries.
    List<PilotActivity> activitiesStartingAtPs = pilotActivityRepository.findByActivityStatusInAndStartNodeTypeAndStartNodeIdAndIsActiveTrue(
        Arrays.asList(ActivityStatus.PLANNED, ActivityStatus.IN_PROGRESS), nodeDto.getNodeType(), nodeDto.getNodeId());
    if (!CollectionUtils.isEmpty(activitiesStartingAtPs)) {
      relevantPilotActivities.addAll(activitiesStartingAtPs);
    }
    List<PilotActivity> activitiesEndingAtPs = pilotActivityRepository.findByActivityStatusInAndEndNodeTypeAndEndNodeIdAndIsActiveTrue(
        Arrays.asList(ActivityStatus.PLANNED, ActivityStatus.IN_PROGRESS), nodeDto.getNodeType(), nodeDto.getNodeId());
    if (!CollectionUtils.isEmpty(activitiesEndingAtPs)) {
      relevantPilotActivities.addAll(activitiesEndingAtPs);
    }
    Set<Long> relevantPilotIds = relevantPilotActivities.stream().map(PilotActivity::getPilotId).collect(Collectors.toSet());
    Map<Long, Long> pilotDutyMap = dutyService.getPilotIdToLatestDutyIdMap(new ArrayList<>(
        relevantPilotIds), Arrays.asList(PilotDutyState.IN_PROGRESS, PilotDutyState.PLANNED));
    // Late means expected start before now for PLANNED and expected completion before now
    // otherwise. The duty check drops activities from older duties and those of pilots with no
    // open duty.
    List<PilotActivity> missedActivities = relevantPilotActivities.stream().filter(x -> (
        x.getActivityStatus().equals(ActivityStatus.PLANNED) ?
            x.getExpectedStartTimestamp().isBeforeNow() :
            x.getExpectedCompletionTimestamp().isBeforeNow()) &&
        pilotDutyMap.get(x.getPilotId()) != null && x.getPilotDutyId().equals(pilotDutyMap.get(x.getPilotId())))
        .collect(Collectors.toList());
    // No missed activities means an empty list and no user or plan queries.
    if (CollectionUtils.isEmpty(missedActivities)) {
      return new ArrayList<>();
    }
    Map<Long, List<PilotActivity>> pilotActivityMap = missedActivities.stream().collect(Collectors.groupingBy(PilotActivity::getPilotId));
    List<User> totalPilots = userService.findByIdInAndIsActive(new ArrayList<>(pilotActivityMap.keySet()), true);
    return getDtoForMissedPilotActivities(totalPilots, pilotActivityMap, nodeDto);
  }

  /**
   * Makes one DTO per missed activity per active pilot, keeping only those with a missed-action
   * type. It then sets the pending-since time from vehicle tracking: actual out time of the first
   * plan for start or CWH-left misses, actual in time of the last plan otherwise, falling back to
   * the expected action time when no tracking record is found. DTOs left without a pending-since
   * time are dropped.
   */
  private List<PilotDto> getDtoForMissedPilotActivities(List<User> totalPilots, Map<Long, List<PilotActivity>> pilotActivityMap, NodeDto nodeDto) {
    List<PilotDto> pilotDtos = new ArrayList<>();
    for (User pilot : totalPilots) {
      // Copying into a HashSet merges duplicate activities that came from both the start and end
      // queries, as far as PilotActivity equality treats them as equal.
      HashSet<PilotActivity> activityList = new HashSet<>(pilotActivityMap.get(pilot.getId()));
      for (PilotActivity activity : activityList) {
        PilotDto dto = getPilotDtoFromUser(pilot);
        dto.setAllocatedTimeStamp(activity.getCreatedTimestamp());
        dto.setVehicleNumber(activity.getVehicleNumber());
        NodeDto startNode = new NodeDto(activity.getStartNodeId(), activity.getStartNodeType());
        startNode.setDisplayName(primeNodeService.getDisplayStringFromTypeAndId(startNode.getNodeType(), startNode.getNodeId()));
        NodeDto endNode = new NodeDto(activity.getEndNodeId(), activity.getEndNodeType());
        endNode.setDisplayName(primeNodeService.getDisplayStringFromTypeAndId(endNode.getNodeType(), endNode.getNodeId()));
        dto.setStartNode(startNode);
        dto.setEndNode(endNode);
        dto.setMissedActivityId(activity.getId());
        // setMissedActionType may leave the type null, for example a PLANNED activity starting at
        // some other pitstop, and such DTOs are skipped.
        setMissedActionType(activity, nodeDto, dto);

        if (dto.getActionMissedType() != null) {
          pilotDtos.add(dto);
        }
      }
    }
    if (!CollectionUtils.isEmpty(pilotDtos)) {
      //activity id to plan id map
      Map<Long, List<PilotActivityPlan>> activityIdToPlanMap = activityPlanService.getActivityIdToPlanMap(
          pilotDtos.stream().map(x -> x.getMissedActivityId()).collect(Collectors.toList()), false);
      List<Long> vntIds = activityIdToPlanMap.values().stream()
          .flatMap(Collection::stream)
          .map(PilotActivityPlan::getVehicleNodeTrackingId)
          .filter(Objects::nonNull)
          .collect(Collectors.toList());
      Map<Long, VehicleNodeTrackingDto> vntIdToVntMap = vehicleTrackingTriggerService.getVehicleTrackingInfo(vntIds)
          .stream().collect(Collectors.toMap(VehicleNodeTrackingDto::getId, Function.identity()));

      pilotDtos.forEach(x -> {
        List<PilotActivityPlan> plans = activityIdToPlanMap.get(x.getMissedActivityId());
        if (!CollectionUtils.isEmpty(plans)) {
          // Sorting by node sequence makes element 0 the first stop and the last element the final
          // stop. It sorts the list held in the returned map.
          plans.sort(Comparator.comparing(PilotActivityPlan::getNodeSequence));

          DateTime timestamp = null;
          if (Arrays.asList(ActivityActionMissedType.MISSED_ACTIVITY_START, ActivityActionMissedType.MISSED_CWH_LEFT).contains(x.getActionMissedType())) {
            VehicleNodeTrackingDto vnt = vntIdToVntMap.get(plans.get(0).getVehicleNodeTrackingId());
            if (vnt != null) {
              // If the tracking record exists but has no actual out time, the timestamp stays null
              // and the DTO is filtered out at the end, without falling back to the expected time.
              timestamp = vnt.getActualOutTimestamp();
            } else {
              timestamp = x.getExpectedActionTime();
            }
          } else {
            VehicleNodeTrackingDto vnt = vntIdToVntMap.get(plans.get(plans.size() - 1).getVehicleNodeTrackingId());
            if (vnt != null) {
              timestamp = vnt.getActualInTimestamp();
            } else {
              timestamp = x.getExpectedActionTime();
            }
          }
          //set the pending since time
          x.setPendingSinceTimestamp(timestamp);
        } else {
          // Activities with no plans keep a null pending-since time and are therefore removed by
          // the final filter.
          log.info("plans empty for activity id {}", x.getMissedActivityId());
        }
      });
    }
    return pilotDtos.stream().filter(x -> x.getPendingSinceTimestamp() != null).collect(Collectors.toList());
  }

  /**
   * Classifies a missed activity relative to the queried hub node. For PLANNED: starting at the
   * hub gives MISSED_ACTIVITY_START and starting at a client warehouse gives MISSED_CWH_LEFT. For
   * any other status: ending at the hub gives MISSED_ACTIVITY_END and ending at a client warehouse
   * gives MISSED_CWH_REACHED. Any other case returns without setting a type or expected time.
   */
  private void setMissedActionType(PilotActivity activity, NodeDto nodeDto, PilotDto dto) {
    if (activity.getActivityStatus().equals(ActivityStatus.PLANNED)) {
      if (activity.getStartNode().equals(nodeDto)) {
        dto.setActionMissedType(ActivityActionMissedType.MISSED_ACTIVITY_START);
      } else if (activity.getStartNodeType().equals(NodeType.CLIENT_WAREHOUSE)) {
        dto.setActionMissedType(ActivityActionMissedType.MISSED_CWH_LEFT);
      } else {
        return;
      }
      // The expected action time matches the late check in getMissedPilotActivitiesForHub:
      // expected start for planned activities and expected completion for the rest.
      dto.setExpectedActionTime(activity.getExpectedStartTimestamp());

    } else {
      if (activity.getEndNode().equals(nodeDto)) {
        dto.setActionMissedType(ActivityActionMissedType.MISSED_ACTIVITY_END);
      } else if (activity.getEndNodeType().equals(NodeType.CLIENT_WAREHOUSE)) {
        dto.setActionMissedType(ActivityActionMissedType.MISSED_CWH_REACHED);
      } else {
        return;
      }
      dto.setExpectedActionTime(activity.getExpectedCompletionTimestamp());
    }
  }

  /**
   * Lists pilots on in-progress duties of the hub, as returned by the duty service, whose latest
   * completed activity RcaService maps to a pilot and vehicle-in time. The vehicle-in time becomes
   * the DTO's arriving timestamp.
   */
  @Override
  public List<PilotDto> getPilotsAtClientWarehouse(String hubCode) {
    // The duty state is passed as the string "IN_PROGRESS" rather than the enum, so the service
    // receives text.
    List<PilotDuty> pilotDuties = dutyService.getLatestPilotDutyAndStatus("IN_PROGRESS", hubCode);
    if (CollectionUtils.isEmpty(pilotDuties)) {
      return new ArrayList<>();
    }
    List<Long> dutyIds = pilotDuties.stream().map(PilotDuty::getId).collect(Collectors.toList());
    List<PilotActivity> pilotActivities = activityService.getLatestPilotActivityForDutiesAndStatus(dutyIds, ActivityStatus.COMPLETED.toString());
    List<Long> activityIds = pilotActivities.stream().map(PilotActivity::getId).collect(Collectors.toList());
    List<PilotAtNodeDto> pilotAtNodeDtos = rcaService.getPilotIdAndInTime(activityIds);
    if (CollectionUtils.isEmpty(pilotAtNodeDtos)) {
      return new ArrayList<>();
    }
    // The pilot id from RcaService is converted with longValue() so it can be matched against Long
    // user and cache ids.
    List<Long> userIds = pilotAtNodeDtos.stream().map(x -> x.getPilotId().longValue()).collect(Collectors.toList());
    Map<Long, Long> pilotIdToVehicleInTime = new HashMap<>();
    for (PilotAtNodeDto pilotAtNodeDto : pilotAtNodeDtos) {
      Long pilotId = pilotAtNodeDto.getPilotId().longValue();
      // A missing vehicle-in time is stored as null, and such pilots keep an unset arriving
      // timestamp.
      Long vehicleInTime = null;
      if (null != pilotAtNodeDto.getVehicleInTime()) {
        vehicleInTime = pilotAtNodeDto.getVehicleInTime().longValue();
      }
      pilotIdToVehicleInTime.put(pilotId, vehicleInTime);
    }
    List<User> pilots = userService.findByIdInAndIsActive(userIds, true);
    Map<Long, PilotCacheObject> pilotCacheMap = pilotPoolCacheService.get(userIds, true);

    List<PilotDto> pilotsAtCwh = pilotAvailabilityService.getPilotDtosFromUser(pilots, pilotCacheMap);

    for (PilotDto pilotDto : pilotsAtCwh) {
      if (null != pilotIdToVehicleInTime.get(pilotDto.getId())) {
        // The stored value is treated as epoch milliseconds by the DateTime(long) constructor.
        pilotDto.setArrivingInTimeStamp(new DateTime(pilotIdToVehicleInTime.get(pilotDto.getId())));
      }
    }

    return pilotsAtCwh;
  }

  /**
   * Builds panel rows for every cached pilot whose home node is this hub's node. Each row combines
   * current location, latest duty state, latest activity trip data, client-warehouse GPS timing,
   * current leave dates and, for in-progress duties, the available-since time. All lookups are
   * batched up front, and each pilot is then filled inside its own try block.
   */
  @Override
  public List<PrimePanelPilotData> getPilotsForHub(String hubCode) {
    List<PrimePanelPilotData> pilotData = new ArrayList<>();
    Hub hub = hubService.findByHubCode(hubCode);
    NodeDto homeNode = new NodeDto(hub.getNodeId(), NodeType.PITSTOP);
    List<PilotCacheObject> pilotStates = pilotPoolCacheService.getPilotsWithHomeNode(homeNode);
    List<Long> pilotIds = pilotStates.stream().map(PilotCacheObject::getPilotId).collect(Collectors.toList());

    Map<Long, User> userMap = userService.getUserMap(pilotIds);

    // Current nodes are split by type so hubs and client warehouses can be loaded in one batch
    // each for location display.
    List<NodeDto> nextAvailableNodes = pilotStates.stream()
        .map(PilotCacheObject::getCurrentNodeDto)
        .collect(Collectors.toList());

    Set<Long> nextAvailablePitstops = nextAvailableNodes.stream()
        .filter(x -> x.getNodeType().equals(NodeType.PITSTOP))
        .map(NodeDto::getNodeId)
        .collect(Collectors.toSet());

    Set<Long> nextAvailableCWH = nextAvailableNodes.stream()
        .filter(x -> x.getNodeType().equals(NodeType.CLIENT_WAREHOUSE))
        .map(NodeDto::getNodeId)
        .collect(Collectors.toSet());

    Map<Long, Hub> hubMap = hubService.getHubMap(nextAvailablePitstops);

    Map<Long, ClientWarehouse> clientWarehouseMap = clientWarehouseService.getCwhMapByCwhIds(nextAvailableCWH);

    // Every duty state is passed, so the latest duty of each pilot is returned regardless of its
    // state.
    List<PilotDuty> latestDuties =
        dutyService.getLatestDutyForPilotIdsAndDutyStates(pilotIds, Arrays.asList(PilotDutyState.values()));
    // toMap has no merge function, so the service must return at most one duty per pilot.
    Map<Long, PilotDuty> latestDutyMap = latestDuties.stream().collect(Collectors.toMap(PilotDuty::getPilotId, x -> x));

    List<Long> inProgressDuties = latestDuties.stream()
        .filter(x -> x.getDutyState().equals(PilotDutyState.IN_PROGRESS))
        .map(PilotDuty::getId)
        .collect(Collectors.toList());

    List<PilotActivity> latestActivites = activityService.getPilotActivitiesByDutyIdIn(inProgressDuties);

    // Only activities ending at a client warehouse have their highest-sequence plan looked up, so
    // vehicle tracking data exists only for those.
    List<Long> activitiesEndingAtCwh = latestActivites.stream()
        .filter(x -> x.getEndNodeType().equals(NodeType.CLIENT_WAREHOUSE))
        .map(PilotActivity::getId)
        .collect(Collectors.toList());

    List<PilotActivityPlan> pilotActivityPlans = activityPlanService.getMaxSequencePlansForActivityIdIn(activitiesEndingAtCwh);

    List<Long> vntIds = pilotActivityPlans.stream()
        .map(PilotActivityPlan::getVehicleNodeTrackingId)
        .collect(Collectors.toList());

    List<VehicleNodeTrackingDto> vehicleNodeTrackings = vehicleTrackingTriggerService.getVehicleTrackingInfo(vntIds);

    Map<Long, List<PilotActivity>> latestActivityMap = latestActivites.stream().collect(Collectors.groupingBy(PilotActivity::getPilotDutyId));
    Map<Long, PilotActivityPlan> activityIdToPlanMap = pilotActivityPlans.stream().collect(Collectors.toMap(PilotActivityPlan::getPilotActivityId, x -> x));
    Map<Long, VehicleNodeTrackingDto> vntMap = vehicleNodeTrackings.stream().collect(Collectors.toMap(VehicleNodeTrackingDto::getId, x -> x));
    // RESET change logs of in-progress duties, passed to PilotRestService when computing the
    // available check-in time.
    Map<Long, List<PilotAllocationChangeLog>> changeLogs = pilotAllocationChangeLogService.getLogsForDutyIdInAndActionType(inProgressDuties, ActivityAction.RESET);
    Map<Long, FuelPump> fuelPumpMap = fuelPumpService.getAllFuelPumpsMap();
    Map<Long, Workshop> workshopMap = workshopService.getAllWorkshopsMap();

    // leave data
    List<Long> pilotsOnLeave = pilotStates.stream().filter(x -> x.getPilotState().equals(PilotState.LEAVE)).map(PilotCacheObject::getPilotId).collect(Collectors.toList());
    Map<Long, List<PilotLeave>> leavesMap = leaveService.getApprovedPilotLeaves(pilotsOnLeave, DateTime.now(), DateTime.now());
    pilotStates.forEach(x -> {
      try {
        // Pilots whose user is missing from the user map, logged as inactive, are left out of the
        // result.
        if (userMap.get(x.getPilotId()) != null) {
          PilotActivity latestActivity = getLatestActivity(latestDutyMap.get(x.getPilotId()), latestActivityMap);
          VehicleNodeTrackingDto vnt = getVntCorrespondingToLatestActivity(latestActivity, activityIdToPlanMap, vntMap);

          PrimePanelPilotData primePanelPilotData = getPrimePanelPilotDataDto(x, userMap.get(x.getPilotId()), hubCode, hubMap, clientWarehouseMap, latestActivity, fuelPumpMap, workshopMap);

          populateLatestDutyData(primePanelPilotData, latestDutyMap.get(x.getPilotId()), x);
          populateVntData(primePanelPilotData, vnt, x);
          populateLeaveData(primePanelPilotData, leavesMap.get(x.getPilotId()), x);

          if (latestDutyMap.get(x.getPilotId()) != null) {
            PilotDuty pilotDuty = latestDutyMap.get(x.getPilotId());
            if (pilotDuty.getDutyState().equals(PilotDutyState.IN_PROGRESS)) {
              // The available-since fields are filled only when the latest duty is IN_PROGRESS;
              // other pilots leave them unset.
              populateAvailableSinceTime(primePanelPilotData, x, latestActivity, pilotDuty, latestActivityMap.get(pilotDuty.getId()), changeLogs.get(pilotDuty.getId()));
            }
          }
          pilotData.add(primePanelPilotData);
        } else {
          log.error("[DATA MISMATCH] User is inactive for pilot {}", x.getPilotId());
        }
      } catch (Exception e) {
        log.error("Exception while fetching prime panel pilot data for pilot id {}", x.getPilotId(), e);
      }
    });
    return pilotData;
  }

  /**
   * Picks the activity shown for a duty. After sorting by expected start at creation it takes the
   * earliest IN_PROGRESS one, otherwise the earliest PLANNED one, otherwise the last in order. It
   * returns null when there is no duty or no activities.
   */
  private PilotActivity getLatestActivity(PilotDuty latestDuty, Map<Long, List<PilotActivity>> latestActivityMap) {
    PilotActivity latestActivity = null;
    if (latestDuty != null) {
      List<PilotActivity> activities = latestActivityMap.get(latestDuty.getId());
      if (!CollectionUtils.isEmpty(activities)) {
        // Sorts the list stored in the shared map in place, so later readers such as
        // populateAvailableSinceTime see the sorted order.
        activities.sort(Comparator.comparing(PilotActivity::getExpectedStartTimeAtCreation));
        latestActivity = activities.stream()
            .filter(y -> y.getActivityStatus().equals(ActivityStatus.IN_PROGRESS))
            .findFirst()
            .orElse(null);
        if (latestActivity == null) {
          latestActivity = activities.stream()
              .filter(y -> y.getActivityStatus().equals(ActivityStatus.PLANNED))
              .findFirst()
              .orElse(null);
        }
        if (latestActivity == null) {
          latestActivity = activities.get(activities.size() - 1);
        }
      }
    }
    return latestActivity;
  }

  /**
   * Resolves tracking through the activity's highest-sequence plan. It returns null when there is
   * no activity, no plan (the activity does not end at a client warehouse) or no tracking record.
   */
  private VehicleNodeTrackingDto getVntCorrespondingToLatestActivity(PilotActivity latestActivity, Map<Long, PilotActivityPlan> activityIdToPlanMap, Map<Long, VehicleNodeTrackingDto> vntMap) {
    if (latestActivity == null) {
      return null;
    }
    PilotActivityPlan plan = activityIdToPlanMap.get(latestActivity.getId());
    if (plan != null) {
      return vntMap.get(plan.getVehicleNodeTrackingId());
    }
    return null;
  }

  /**
   * Builds the base panel row. Trip start, driving hours, ETA and the should-have-arrived flag are
   * filled only for an IN_PROGRESS latest activity; vehicle number is filled for any latest
   * activity. The client code is set only when the pilot is at a client warehouse.
   */
  private PrimePanelPilotData getPrimePanelPilotDataDto(PilotCacheObject pilotStates, User user, String hubCode, Map<Long, Hub> hubMap, Map<Long, ClientWarehouse> clientWarehouseMap, PilotActivity latestActivity, Map<Long, FuelPump> fuelPumpMap, Map<Long, Workshop> workshopMap) {
    // The contact number is parsed into a BigInteger, so a non-numeric contact throws and the
    // caller's try block drops this pilot.
    PrimePanelPilotData pilotData = PrimePanelPilotData.builder()
        .homePs(hubCode)
        .pilotId(BigInteger.valueOf(pilotStates.getPilotId()))
        .pilotCode(user.getEmpCode())
        .pilotName(user.getNameDetailsFromUser())
        .pilotContact(new BigInteger(user.getContactNo()))
        .currentLocation(primeNodeService.getDisplayStringFromMaps(pilotStates.getCurrentNodeDto().getNodeId(), pilotStates.getCurrentNodeDto().getNodeType(), hubMap, clientWarehouseMap, fuelPumpMap, workshopMap))
        .clientCode(pilotStates.getCurrentNodeDto().getNodeType().equals(NodeType.CLIENT_WAREHOUSE) ? clientWarehouseMap.get(pilotStates.getCurrentNodeDto().getNodeId()).getClientCode() : null)
        .currentLocationType(pilotStates.getCurrentNodeDto().getNodeType().name())
        .vehicleNumber(latestActivity != null ? latestActivity.getVehicleNumber() : null)
        .tripStartTime(latestActivity != null && latestActivity.getActivityStatus().equals(ActivityStatus.IN_PROGRESS) ? BigInteger.valueOf(latestActivity.getActualStartTimestamp().getMillis()) : null)
        .drivingTimeHrs(latestActivity != null && latestActivity.getActivityStatus().equals(ActivityStatus.IN_PROGRESS) ? BigDecimal.valueOf((DateTime.now().getMillis() - latestActivity.getActualStartTimestamp().getMillis()) / Constants.MILLIS_IN_HOUR) : null)
        .etaTimeToReach(latestActivity != null && latestActivity.getActivityStatus().equals(ActivityStatus.IN_PROGRESS) ? BigInteger.valueOf(latestActivity.getExpectedCompletionTimestamp().getMillis()) : null).build();
    // "Y" when the expected completion time has already passed, "N" otherwise.
    if (latestActivity != null && latestActivity.getActivityStatus().equals(ActivityStatus.IN_PROGRESS))
      pilotData.setShouldHaveArrived(latestActivity.getExpectedCompletionTimestamp().isBeforeNow() ? "Y" : "N");
    return pilotData;
  }

  /**
   * Sets the available check-in as the epoch millis returned by PilotRestService for the current
   * node. The delta is now minus that value divided by Constants.MILLIS_IN_HOUR.
   */
  private void populateAvailableSinceTime(PrimePanelPilotData pilotData, PilotCacheObject pilotStates, PilotActivity latestActivity, PilotDuty pilotDuty, List<PilotActivity> activities, List<PilotAllocationChangeLog> changeLogs) {
    pilotData.setAvailableCheckIn(BigInteger.valueOf(pilotRestService
        .getAvailableTimeAtCurrentNode(activities, pilotDuty, changeLogs, pilotStates).getMillis()));
    pilotData.setAvailableSinceDeltaHrs(BigDecimal.valueOf((DateTime.now().getMillis() - pilotData.getAvailableCheckIn().longValue()) / Constants.MILLIS_IN_HOUR));
  }

  /**
   * An unconfirmed latest duty, whatever its state, overrides the displayed state with
   * NOT_ACCEPTED_DUTY and fills the send time and acceptance timing. Otherwise the state comes
   * from the display converter. The last completion time is set only for COMPLETED duties.
   */
  private void populateLatestDutyData(PrimePanelPilotData pilotData, PilotDuty latestDuty, PilotCacheObject pilotStates) {
    pilotData.setPilotState((latestDuty != null && !latestDuty.getIsConfirmed()) ? "NOT_ACCEPTED_DUTY" : displayPilotStateConverter.getState(pilotStates).name());
    pilotData.setDutySendTime((latestDuty != null && !latestDuty.getIsConfirmed()) ? BigInteger.valueOf(latestDuty.getCreatedTimestamp().getMillis()) : null);
    // The remaining acceptance time is created plus 600000 ms minus now, divided by
    // Constants.MILLIS_IN_MINUTE. For example, created at 10:00 and viewed at 10:04 gives 360000
    // ms before division; it turns negative once that point has passed.
    pilotData.setDutyAcceptDeltaTime((latestDuty != null && !latestDuty.getIsConfirmed()) ? BigDecimal.valueOf(((latestDuty.getCreatedTimestamp().plus(600000).getMillis()) - DateTime.now().getMillis()) / Constants.MILLIS_IN_MINUTE) : null);
    pilotData.setNotAcceptedSinceTime((latestDuty != null && !latestDuty.getIsConfirmed()) ? BigDecimal.valueOf((DateTime.now().getMillis() - latestDuty.getCreatedTimestamp().getMillis() )/ Constants.MILLIS_IN_MINUTE) : null);
    pilotData.setLastDutyCompletionTime((latestDuty != null && latestDuty.getDutyState().equals(PilotDutyState.COMPLETED)) ? BigInteger.valueOf(latestDuty.getActualCompletionTimestamp().getMillis()) : null);
  }

  /**
   * GPS-in time and its delta in hours are set only when the pilot is currently at a client
   * warehouse and the tracking record has a GPS-in timestamp.
   */
  private void populateVntData(PrimePanelPilotData pilotData, VehicleNodeTrackingDto vnt, PilotCacheObject pilotStates) {
    pilotData.setVehcileGPSInTime((vnt != null && pilotStates.getCurrentNodeDto().getNodeType().equals(NodeType.CLIENT_WAREHOUSE) && vnt.getGpsInTimestamp() != null) ? BigInteger.valueOf(vnt.getGpsInTimestamp().getMillis()) : null);
    pilotData.setDeltaTime((vnt != null && pilotStates.getCurrentNodeDto().getNodeType().equals(NodeType.CLIENT_WAREHOUSE) && vnt.getGpsInTimestamp() !=  null) ? BigDecimal.valueOf((DateTime.now().getMillis() - vnt.getGpsInTimestamp().getMillis()) / Constants.MILLIS_IN_HOUR ) : null);
  }

  /**
   * For pilots cached in LEAVE state, the first leave in the list supplies the start and end
   * times; otherwise both stay null.
   */
  private void populateLeaveData(PrimePanelPilotData pilotData, List<PilotLeave> leaves, PilotCacheObject pilotStates) {
    pilotData.setLeaveStartDateTime((pilotStates.getPilotState().equals(PilotState.LEAVE) && !CollectionUtils.isEmpty(leaves)) ? BigInteger.valueOf(leaves.get(0).getStartTimestamp().getMillis()) : null);
    pilotData.setLeaveEndDateTime((pilotStates.getPilotState().equals(PilotState.LEAVE) && !CollectionUtils.isEmpty(leaves)) ? BigInteger.valueOf(leaves.get(0).getEndTimestamp().getMillis()) : null);
  }

  /**
   * Concatenates the rows of every active hub. A failing hub is logged by code and skipped, so the
   * result can lack that hub's pilots.
   */
  @Override
  public List<PrimePanelPilotData> getPilotsForAllHubs() {
    List<Hub> hubs = hubService.getAllActiveHubs();
    List<PrimePanelPilotData> pilotData = new ArrayList<>();
    for (Hub hub : hubs) {
      try {
        pilotData.addAll(getPilotsForHub(hub.getCode()));
      } catch (Exception e) {
        log.error("Exception while fetching pilot data for hub {}", hub.getCode());
      }
    }
    return pilotData;
  }

  /**
   * For a tracking point, uses the current and next pitstop or client-warehouse trackings. It
   * returns pilots waiting at the destination pitstop whose parent hub is the source hub, followed
   * by those whose parent hub is the destination hub. The list is empty when there is no tracking
   * data, the source is not a pitstop, or the destination is not a known pitstop.
   */
  @Override
  public List<PilotDto> getEligiblePilotsForTracking(Long trackingId) {
    CustomVehicleNodeTrackingDto trackingDto = vehicleTrackingTriggerService.previousAndNextPitstopOrCwhTrackingAcrossTrips(trackingId);
    if (trackingDto == null) {
      return new ArrayList<>();
    }
    VehicleNodeTrackingDto currDto = trackingDto.getCurrentTrackingDto();
    VehicleNodeTrackingDto nextDto = trackingDto.getNextTrackingDto();
    NodeDto sourceNode = currDto.getNode();
    NodeDto destinationNode = nextDto.getNode();

    List<PilotDto> eligiblePilots = new ArrayList<>();
    if (!sourceNode.getNodeType().equals(NodeType.PITSTOP)) {
      return eligiblePilots;
    }

    String sourceHubCode = hubService.findByHubId(sourceNode.getNodeId()).getCode();
    // The destination code is null unless the next node is a pitstop that findByHubId resolves. A
    // null code skips the whole pilot search.
    String destinationHubCode = !destinationNode.getNodeType().equals(NodeType.PITSTOP)
        || hubService.findByHubId(destinationNode.getNodeId()) == null ?
        null : hubService.findByHubId(destinationNode.getNodeId()).getCode();

    if (sourceNode.getNodeType().equals(NodeType.PITSTOP) && destinationHubCode != null) {
      // Reuses the non-report path of getAvailablePilotsAtHub, so the destination's DTOs come with
      // rest hours and leave flags already filled.
      List<PilotDto> allAvailablePilotsWaitingAtNode = getAvailablePilotsAtHub(destinationHubCode, false);
      eligiblePilots.addAll(allAvailablePilotsWaitingAtNode.stream().filter(x -> x.getParentHub().equals(sourceHubCode)).collect(Collectors.toList()));
      eligiblePilots.addAll(allAvailablePilotsWaitingAtNode.stream().filter(x -> x.getParentHub().equals(destinationHubCode)).collect(Collectors.toList()));
    }
    return eligiblePilots;
  }

  /**
   * Rejects a reset in two cases. From a pitstop: a non-system user, with
   * ENABLE_PILOT_RESET_LOCATION_VALIDATION on (default false), resets to a different hub while
   * chronosService places the pilot at the previous pitstop. From a client warehouse: the system
   * user resets while the cached NAT is later than now minus Constants.MILLIS_IN_DAY.
   */
  private void validateReset(PilotCacheObject previousPilotState, NodeDto previousNode,
      Long hubId, Long associatedUserId) throws PrimeException {
    // The checks run in order, so the property and location lookups happen only for non-system
    // resets to another hub.
    if (previousNode.getNodeType() == NodeType.PITSTOP) {
      if (!associatedUserId.equals(
          Constants.SYSTEM_USER) && primePropertyService
          .getBoolean(PrimePropertyName.ENABLE_PILOT_RESET_LOCATION_VALIDATION, false)
          && !hubId.equals(previousNode.getNodeId())
          && chronosService.isPilotAtPitstop(previousPilotState.getPilotId(),
          previousNode.getNodeId(), previousNode.getNodeType(), 10.0)) {
        Hub lastHub = hubService.findByHubId(previousNode.getNodeId());
        throw new PrimeException("Pilot is near " + lastHub.getCode() + ". Invalid reset request. ");
      }
    } else if (previousNode.getNodeType() == NodeType.CLIENT_WAREHOUSE && associatedUserId
        .equals(Constants.SYSTEM_USER)
        && previousPilotState.getNextAvailableTimestamp().getMillis() > DateTime.now().getMillis() - Constants.MILLIS_IN_DAY) {
      throw new PrimeException("Pilot trip not extended from cwh.");
    }
  }

  /**
   * Takes the hub's not-accepted-duty pilots from the duty service and adds last completion time,
   * rest hours and initial NAT from the last closed duty, with the NAT pushed past the last
   * completed leave. It also adds the last call time, an upcoming-leave flag and the onboarding
   * type from the cache, defaulting to RELAY.
   */
  @Override
  public List<PilotDto> getNotAcceptedDutyPilots(String hubCode) {

    List<PilotDto> retVal = dutyService.getNotAcceptedDutyPilotsAtHub(hubCode);

    DateTime referenceTime = DateTime.now();
    List<Long> pilotIds = retVal.stream()
            .map(UserDto::getId)
            .collect(Collectors.toList());

    // get last closed Duty of pilot
    Map<Long, PilotDuty> pilotDutyMap = dutyService.getLatestDutyOfDutyStateForPilotIdIn(
            pilotIds,
            new ArrayList<>(Collections.singletonList(PilotDutyState.COMPLETED)));

    // get activities of the last closed duties
    List<Long> dutyIds = pilotDutyMap.values().stream().map(PilotDuty::getId).collect(Collectors.toList());
    Map<Long, List<PilotActivity>> dutyIdToActivityMap = activityService.getDutyIdToActivityListMap(dutyIds);

    // get latest call by pilot ids
    Map<Long, DateTime> pilotIdToLatestCallMap = pilotNextCallService.getPilotIdToLastCalledTimestampMap(pilotIds);

    // get leave map for pilot ids
    Map<Long, PilotLeave> leaveMap = leaveService.getLastCompletedLeaveMap(pilotIds, referenceTime);

    List<PilotLeave> pilotLeaves = leaveService.getLeavesByPilotIdInAndStatusAndLeaveTimeBetween(
            pilotIds,
            referenceTime, referenceTime.plus(Constants.MILLIS_IN_DAY / 2), LeaveStatus.APPROVED);
    Map<Long, PilotLeave> futureLeaveMap = pilotLeaves.stream()
            .collect(Collectors
                    .toMap(PilotLeave::getPilotId, x -> x, (l1, l2) -> l1.getStartTimestamp().isBefore(l2.getStartTimestamp()) ? l1 : l2));

    for(PilotDto pilotDto : retVal) {
      try {
        Long pilotId = pilotDto.getId();

        PilotDuty latestClosedDuty = pilotDutyMap.get(pilotId);

        // Starts from the DTO's own NAT and is replaced by the closed-duty NAT when a closed duty
        // exists.
        DateTime initialNAT = pilotDto.getNextAvailableTimeStamp();
        if(latestClosedDuty != null){
          pilotDto.setLastDutyCompletionTimeStamp(latestClosedDuty.getActualCompletionTimestamp());
          DateTime nextAvailableTime = pilotRestService.getNextAvailabilityTimeAfterDuty(latestClosedDuty, dutyIdToActivityMap.get(latestClosedDuty.getId()));
          // Rest hours equal the post-duty NAT minus the duty's actual completion. For example,
          // completed 12:00 with NAT 20:00 gives 28,800,000 ms.
          pilotDto.setRestHoursInMillis(nextAvailableTime.getMillis() - latestClosedDuty.getActualCompletionTimestamp().getMillis());
          initialNAT=nextAvailableTime;
        }

        OnBoardingType onBoardingType = OnBoardingType.RELAY;
        // One cache lookup per pilot, unlike the batched lookups above; only the onboarding type
        // is read from it.
        PilotCacheObject pilotCacheObject = pilotPoolCacheService.get(pilotId,true);
        if(pilotCacheObject != null && pilotCacheObject.getOnBoardingType()!=null){
          onBoardingType = pilotCacheObject.getOnBoardingType();
        }

        // push NAT past the end of the last completed leave
        if(leaveMap.containsKey(pilotId)) {
          PilotLeave lastCompletedLeave = leaveMap.get(pilotId);
          // Joda's isAfter treats a null argument as now, so without a closed duty or DTO NAT the
          // leave end is compared with the current time.
          if(lastCompletedLeave.getEndTimestamp().isAfter(initialNAT))
            initialNAT = lastCompletedLeave.getEndTimestamp();
        }
        if (futureLeaveMap.containsKey(pilotId))
          pilotDto.setLeaveStartsInFuture(Boolean.TRUE);
        pilotDto.setIntitalNAT(initialNAT);
        pilotDto.setPreviousCallTimestamp(pilotIdToLatestCallMap.get(pilotId));
        pilotDto.setOnBoardingType(onBoardingType);
      } catch (Exception e) {
        log.error("Error while fetching latest closed duty data for pilot {}", pilotDto.getId(), e);
      }
    }

    return retVal;
  }

  /**
   * Lists pilots of this hub cached as WAITING_AT_NODE who are currently away from their home
   * node. Each gets its current node with a display code, initial NAT as available-since and an
   * upcoming-leave flag; pilots at a client warehouse also get the vehicle number and in-time of
   * their latest completed activity.
   */
  @Override
  public List<PilotDto> getWaitingPilotsOfHubAtAwayNodes(String hubCode) {
    DateTime referenceTime = DateTime.now();
    List<PilotCacheObject> pilotCacheObjects = pilotPoolCacheService.getPilotsWithHomeNodeAndState(hubService.getNodeDto(hubCode), PilotState.WAITING_AT_NODE);
    Map<Long, PilotCacheObject> pilotIdToCacheMap = pilotCacheObjects.stream().collect(Collectors.toMap(x -> x.getPilotId(), x -> x));
    List<PilotDto> pilotDtos = pilotAvailabilityService.getPilotDtosFromUser(
            userService.findByIdInAndIsActive(new ArrayList<>(pilotIdToCacheMap.keySet()), true), pilotIdToCacheMap);
    // current nodes of the waiting pilots, and which of them are at a CWH
    List<NodeDto> nodes = new ArrayList<>();
    // Only pilots at client warehouses need duty, activity and tracking lookups, so their ids are
    // collected separately.
    List<Long> pilotIdsAtCWH = new ArrayList<Long>();
    pilotDtos.forEach(x -> {
      if (pilotIdToCacheMap.containsKey(x.getId())) {
        PilotCacheObject pilotCacheObject = pilotIdToCacheMap.get(x.getId());
        nodes.add(pilotCacheObject.getCurrentNodeDto());
        if (NodeType.CLIENT_WAREHOUSE.equals(pilotCacheObject.getCurrentNodeDto().getNodeType())) {
          pilotIdsAtCWH.add(pilotCacheObject.getPilotId());
        }
      }
    });

    // currentNodeDetails
    List<Long> cwhIds = nodes.stream().filter(x -> x.getNodeType().equals(NodeType.CLIENT_WAREHOUSE)).map(x -> x.getNodeId()).collect(Collectors.toList());
    Map<Long, Hub> hubMapByHubId =
        hubService.getHubMap(nodes.stream().filter(x -> x.getNodeType().equals(NodeType.PITSTOP)).map(x -> x.getNodeId()).collect(Collectors.toList()));
    Map<Long, ClientWarehouse> cwhMapByCwhIds =
        clientWarehouseService.getCwhMapByCwhIds(cwhIds);

    // Vehicle number, vehicle in time
    //get pilotduty
    List<PilotDuty> duties = dutyService.getLatestDutyForPilotIdsAndDutyStates(pilotIdsAtCWH,
            Arrays.asList(PilotDutyState.IN_PROGRESS));
    // get latest pilot activity
    List<PilotActivity> latestCompletedPilotActivities = activityService
            .getLatestPilotActivityForDutiesAndStatus(
                    duties.stream().map(x -> x.getId()).collect(Collectors.toList()),
                    ActivityStatus.COMPLETED.name());
    // toMap without a merge function expects one latest completed activity per pilot from the
    // service.
    Map<Long, PilotActivity> pilotIdToLatestCompletedActivityMap =
        latestCompletedPilotActivities.stream().collect(Collectors.toMap(x -> x.getPilotId(), x -> x));

    // get vnt id
    List<PilotActivityPlan> plans = activityPlanService.getMaxSequencePlansForActivityIdIn(
            latestCompletedPilotActivities.stream().map(x -> x.getId()).collect(Collectors.toList()));
    Map<Long, PilotActivityPlan> activityIdToLatestPlanMap = plans.stream().collect(Collectors.toMap(x -> x.getPilotActivityId(), x -> x));

    List<Long> vntIds = plans.stream().map(x -> x.getVehicleNodeTrackingId()).collect(Collectors.toList());
    List<VehicleNodeTrackingDto> vnts = vehicleTrackingTriggerService.getVehicleTrackingInfo(vntIds);
    Map<Long, VehicleNodeTrackingDto> vntIdToVntMap = vnts.stream()
            .collect(Collectors.toMap(x -> x.getId(), x -> x));

    // Leave Details
    List<PilotLeave> pilotLeaves = leaveService.getLeavesByPilotIdInAndStatusAndLeaveTimeBetween(
            new ArrayList<>(pilotIdToCacheMap.keySet()),
            referenceTime, referenceTime.plus(Constants.MILLIS_IN_DAY / 2), LeaveStatus.APPROVED);

    Map<Long, PilotLeave> pilotLeaveMap =
            pilotLeaves.stream().collect(Collectors.toMap(PilotLeave::getPilotId, x ->x, (l1, l2) ->
                    l1.getStartTimestamp().isBefore(l2.getStartTimestamp()) ? l1 : l2));

    List<PilotDto> retVal = new ArrayList<>();

    for(PilotDto pilotDto : pilotDtos) {
      PilotCacheObject pilot = pilotIdToCacheMap.get(pilotDto.getId());

      // Pilots without a cache entry or without a NAT are logged and left out of the result.
      if(pilot==null || null==pilot.getNextAvailableTimestamp()){
        log.warn("pilot's NAT is null {}", pilotDto.getId());
        continue;
      }

      // getCurrentNodeDetails sets the display name on the cached NodeDto object itself before the
      // home-node comparison.
      NodeDto currentNode = getCurrentNodeDetails(hubMapByHubId, cwhMapByCwhIds, pilot.getCurrentNodeDto());
      if(currentNode.equals(pilot.getHomeNode())){
        // pilots waiting at their home node are not away
        continue;
      }
      pilotDto.setCurrentNode(currentNode);
      pilotDto.setAvailableSinceTimeStamp(
              pilot.getInitialNAT()
      );
      if (NodeType.CLIENT_WAREHOUSE.equals(currentNode.getNodeType())) {
        pilotDto.setVehicleNumber(getVehicleNumber(pilotIdToLatestCompletedActivityMap, pilot.getPilotId()));
        pilotDto.setVehicleInTimestamp(getVehicleInTimestamp(activityIdToLatestPlanMap, vntIdToVntMap, pilotIdToLatestCompletedActivityMap, pilot.getPilotId()));
      }

      if (pilotLeaveMap.containsKey(pilotDto.getId()))
        pilotDto.setLeaveStartsInFuture(Boolean.TRUE);

      retVal.add(pilotDto);
    }

    return retVal;
  }

  /**
   * Follows pilot to latest completed activity, then to its last plan, then to the tracking
   * record's actual in time. It returns null if any link in that chain is missing.
   */
  private DateTime getVehicleInTimestamp(
          Map<Long, PilotActivityPlan> activityIdToLatestPlanMap,
          Map<Long, VehicleNodeTrackingDto> vntIdToVntMap,
          Map<Long, PilotActivity> pilotIdToLatestCompletedActivityMap,
          Long pilotId) {

    DateTime vehicleInTimestamp = null;

    if(pilotIdToLatestCompletedActivityMap.containsKey(pilotId)) {
      PilotActivity activity = pilotIdToLatestCompletedActivityMap.get(pilotId);

      if(activityIdToLatestPlanMap.containsKey(activity.getId())) {
        PilotActivityPlan lastPlan = activityIdToLatestPlanMap.get(activity.getId());

        if(vntIdToVntMap.containsKey(lastPlan.getVehicleNodeTrackingId())){
          vehicleInTimestamp = vntIdToVntMap.get(lastPlan.getVehicleNodeTrackingId()).getActualInTimestamp();
        }
      }
    }
    return vehicleInTimestamp;
  }

  /**
   * Returns the vehicle number of the pilot's latest completed activity, or null if the pilot has
   * none in the map.
   */
  private String getVehicleNumber(Map<Long, PilotActivity> pilotIdToLatestCompletedActivityMap, Long pilotId) {
    String vehicleNum = null;
    if(pilotIdToLatestCompletedActivityMap.containsKey(pilotId)){
      PilotActivity activity = pilotIdToLatestCompletedActivityMap.get(pilotId);
      vehicleNum = activity.getVehicleNumber();
    }
    return vehicleNum;
  }

  /**
   * Sets the display name to the hub code for known pitstops or the warehouse code for known
   * client warehouses. Unknown ids and other node types are returned unchanged. The given object
   * is modified and returned, not copied.
   */
  private NodeDto getCurrentNodeDetails(Map<Long, Hub> hubMapByHubId, Map<Long, ClientWarehouse> cwhMapByCwhIds, NodeDto nodeDto) {
    if(nodeDto.getNodeType().equals(NodeType.PITSTOP)
            && hubMapByHubId.containsKey(nodeDto.getNodeId())){
      Hub hub = hubMapByHubId.get(nodeDto.getNodeId());
      nodeDto.setDisplayName(hub.getCode());
    }
    else if(nodeDto.getNodeType().equals(NodeType.CLIENT_WAREHOUSE)
            && cwhMapByCwhIds.containsKey(nodeDto.getNodeId())) {
      ClientWarehouse cwh = cwhMapByCwhIds.get(nodeDto.getNodeId());
      nodeDto.setDisplayName(cwh.getCode());
    }

    return nodeDto;
  }

  /**
   * Maps tracking ids to the pilots allocated on them through sequence-0 plans. Inactive
   * activities are dropped, and the plans are reduced to those of the remaining activities before
   * createPilotLookupDto builds the result. Null or empty input returns an empty map without
   * queries.
   */
  @Override
  public Map<Long, List<BasicPilotInfoDTO>> getAllocatedTrackings(List<Long> trackingIds) {
    if (CollectionUtils.isEmpty(trackingIds)) {
      return new HashMap<>();
    }
    List<PilotActivityPlan> startPlans =
        activityPlanService.getActivityPlansForTrackingIdListAndStopSeq0(trackingIds);
    // Activity ids are de-duplicated because several trackings' start plans can point to the same
    // activity.
    List<PilotActivity> activities = activityService.getByIdList(startPlans.stream()
        .map(PilotActivityPlan::getPilotActivityId).distinct().collect(Collectors.toList()))
        .stream().filter(x -> Boolean.TRUE.equals(x.getIsActive())).collect(Collectors.toList());
    // The set of kept activity ids lets plans of inactive or missing activities be filtered out in
    // one pass.
    Set<Long> activityIds = activities.stream().map(PilotActivity::getId).collect(Collectors.toSet());
    return activityPlanService.createPilotLookupDto(activities, startPlans.stream()
        .filter(x -> activityIds.contains(x.getPilotActivityId())).collect(Collectors.toList()));
  }
}
