/*
 * Runs automatic approval of pending pilot leave (unavailability) requests hub by hub, deciding
 * each one against a per-slot count of how many more pilots may be away. For each active hub not
 * on the ignore list, it loads REGULAR and RELAY pilots, their pending leaves in the window and
 * their approved leaves from 31 days before. It then builds a map from slot start to spare
 * capacity and orders the pending requests by priority. Requests are taken one at a time from the
 * head of that order; each decision is persisted, and an approval feeds back into the shared
 * approved/pending maps, the pilot's priority flags and the slot counts before the next request is
 * taken. canBeApproved is a separate per-interval check that uses the fixed maximum percentages
 * instead of the historical cap.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import static com.dortavik.prime.tracking.pilot.common.enums.LeaveConstants.APPROVAL_SLOT_DURATION_IN_MILLIS;
import static com.dortavik.prime.tracking.pilot.common.enums.LeaveConstants.APPROVAL_WINDOW_DURATION_IN_MILLIS;
import static com.dortavik.prime.tracking.pilot.common.enums.LeaveConstants.LEAVE_MAX_HOURS_ALLOWED;
import static com.dortavik.prime.tracking.pilot.common.enums.LeaveConstants.LEAVE_UNAVAILABILITY_HUBS;
import static com.dortavik.prime.tracking.pilot.common.enums.LeaveConstants.LEAVE_UNAVAILABILITY_MAX_HOURS_ALLOWED;
import static com.dortavik.prime.tracking.pilot.common.enums.LeaveConstants.MAX_UNAVAILABILITY_IN_PERCENTAGE;
import static com.dortavik.prime.tracking.pilot.common.enums.LeaveConstants.MAX_UNAVAILABILITY_IN_PERCENTAGE_FOR_HUBS;
import static com.dortavik.prime.tracking.pilot.common.enums.LeaveConstants.SMART_APPROVAL_IGNORED_HUBS;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.eda.util.JobUtils;
import com.dortavik.prime.tracking.pilot.common.constants.ChronosConstants;
import com.dortavik.prime.tracking.pilot.common.enums.LeaveStatus;
import com.dortavik.prime.tracking.pilot.common.enums.erp.OnBoardingType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.leave.PilotLeave;
import com.dortavik.prime.tracking.pilot.common.pojo.Unavailability.UnavailabilityApprovalEngineObject;
import com.dortavik.prime.tracking.pilot.common.service.ChangeoverHistoricalStatService;
import com.dortavik.prime.tracking.pilot.common.service.DriverErpService;
import com.dortavik.prime.tracking.pilot.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.service.LeaveService;
import com.dortavik.prime.tracking.pilot.common.service.LeaveValidationService;
import com.dortavik.prime.tracking.pilot.common.service.PilotLeaveSmartApprovalLogService;
import com.dortavik.prime.tracking.pilot.common.service.UnavailabilityApprovalService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.PilotPoolCacheService;
import com.dortavik.prime.tracking.pilot.common.util.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class UnavailabilityApprovalServiceImpl implements UnavailabilityApprovalService {

  private static final Logger log = LoggerFactory.getLogger(UnavailabilityApprovalServiceImpl.class);

  @Autowired private LeaveService leaveService;

  @Autowired private PilotLeaveSmartApprovalLogService pilotLeaveSmartApprovalLogService;

  @Autowired private LeaveValidationService leaveValidationService;

  /**
   * Supplies the per-hub, per-date unavailability cap percentage used whenever maxBound is false.
   */
  @Autowired private ChangeoverHistoricalStatService changeoverHistoricalStatService;

  @Autowired private HubService hubService;

  /**
   * Source of the pilot ids counted as a hub's active workforce; that count is the base of every
   * capacity percentage.
   */
  @Autowired private DriverErpService erpService;

  /**
   * Supplies each pilot's home node, which the monthly maximum-leaves rule needs.
   */
  @Autowired private PilotPoolCacheService pilotPoolCacheService;

  @Override
  public void run() {
    DateTime startTime = leaveValidationService.getNextSlotStartTimestamp(0);
    // The window length is the window constant divided by Constants.MILLIS_IN_HOUR with integer
    // division, so any remainder is dropped before it is added as whole hours.
    DateTime endTime =
        startTime.plusHours(
            (int) (APPROVAL_WINDOW_DURATION_IN_MILLIS.longValue() / Constants.MILLIS_IN_HOUR));
    run(startTime, endTime);
  }

  @Override
  public void run(DateTime startTime, DateTime endTime) {

    // One id per run goes into the MDC for log correlation and is passed to the smart-approval
    // log, so every outcome written in this run shares it.
    UUID uuid = UUID.randomUUID();
    String runId = uuid.toString();
    JobUtils.updateMDCTag("UnavailabilityApprovalEngineRunId", runId);

    leaveValidationService.isApprovalWindowValid(startTime, endTime);

    // The cast requires SMART_APPROVAL_IGNORED_HUBS to hold a HashSet<Long>; hubs whose id is in
    // it are never processed.
    List<NodeDto> hubs =
        hubService
            .getAllActiveHubs()
            .stream()
            .filter(x -> !((HashSet<Long>) SMART_APPROVAL_IGNORED_HUBS.value()).contains(x.getId()))
            .map(Hub::getNodeDto)
            .collect(Collectors.toList());

    // Hubs run one after another. The node tag is set before and removed after each hub, so
    // runForNode's log lines carry the hub name. An exception from one hub leaves the run, and
    // later hubs are not processed.
    hubs.forEach(
        hub -> {
          JobUtils.updateMDCTag("node", hub.getDisplayName());
          runForNode(startTime, endTime, hub, runId);
          JobUtils.removeKeyFromMDCTag("node");
        });

    // Clears every MDC key, including the run id, once all hubs are done.
    MDC.clear();
  }

  private void runForNode(
      DateTime startTime, DateTime endTime, NodeDto nodeDto, String runId) {
    log.info(
        "Running approval engine for pending leaves between {} and {} and for nodeId {}",
        startTime,
        endTime,
        nodeDto.getNodeId());

    List<Long> activePilotIds =
        erpService.getPilots(
            Arrays.asList(OnBoardingType.REGULAR, OnBoardingType.RELAY),
            nodeDto.getDisplayName());
    // Used as the denominator for the unavailability cap, so it counts only the pilots returned
    // for the two onboarding types.
    int totalActivePilotsCount = activePilotIds.size();

    log.info("Total active pilots on hub: {}", totalActivePilotsCount);

    // Pilots with no pending leave in the window are absent from this map, not mapped to empty
    // lists.
    Map<Long, List<PilotLeave>> pilotIdToPendingLeavesInWindowMap =
        leaveService
            .getLeavesByPilotIdInAndStatusAndLeaveTimeBetween(
                activePilotIds, startTime, endTime, LeaveStatus.PENDING)
            .stream()
            .collect(Collectors.groupingBy(PilotLeave::getPilotId));

    // With nothing pending, the hub gets no slot counts, no decisions and no smart-approval log
    // entry.
    if (!CollectionUtils.isEmpty(pilotIdToPendingLeavesInWindowMap)) {

      // Approved-leave history starts at midnight 31 days before the window start. For a start on
      // the 10th at 14:30, it covers leaves from 00:00 on the day 31 days earlier. This history
      // feeds the month and 21-day rules, the duration totals and the slot overlap counts.
      DateTime time = startTime.minusDays(31).withTimeAtStartOfDay();

      Map<Long, List<PilotLeave>> pilotIdToAllApprovedLeavesMap =
          leaveService
              .getAllApprovedPilotLeavesForPilotIdsInAfter(activePilotIds, time)
              .stream()
              .collect(Collectors.groupingBy(PilotLeave::getPilotId));

      // Hubs in LEAVE_UNAVAILABILITY_HUBS use their own maximum leave length in hours.
      Integer leaveMaxHoursAllowed = LEAVE_MAX_HOURS_ALLOWED.integerValue();
      if (((HashSet<Long>) LEAVE_UNAVAILABILITY_HUBS.value()).contains(nodeDto.getNodeId())) {
        leaveMaxHoursAllowed = LEAVE_UNAVAILABILITY_MAX_HOURS_ALLOWED.integerValue();
      }

      // The slot horizon runs past the window end by the maximum leave length. A leave starting
      // late in the window can still find a key for each later slot it covers, since the decision
      // and decrement code unbox map values without null checks.
      Map<Long, Integer> slotStartTimeToExpendablePilotsCount =
          getSlotStartTimeToExpendablePilotCountForWindow(
              totalActivePilotsCount,
              startTime,
              endTime.plusHours(leaveMaxHoursAllowed),
              pilotIdToAllApprovedLeavesMap,
              nodeDto,
              false);

      runForNode(
          pilotIdToPendingLeavesInWindowMap,
          pilotIdToAllApprovedLeavesMap,
          totalActivePilotsCount,
          slotStartTimeToExpendablePilotsCount,
          startTime, runId);

    }
  }

  /**
   * Returns slot start millis mapped to spare capacity for every slot from startTime up to and
   * including endTime. With a 30-minute slot, 10:00 to 12:00 gives five keys: 10:00, 10:30, 11:00,
   * 11:30 and 12:00. Keys are aligned to startTime, so later lookups must derive slot starts from
   * the same base. Each slot is computed on its own, from the approved leaves that overlap it.
   */
  private Map<Long, Integer> getSlotStartTimeToExpendablePilotCountForWindow(
      Integer totalActivePilotsCount,
      DateTime startTime,
      DateTime endTime,
      Map<Long, List<PilotLeave>> pilotIdToAllApprovedLeavesMap,
      NodeDto nodeDto,
      boolean maxBound) {
    Map<Long, Integer> result = new HashMap<>();

    for (DateTime i = startTime;
        i.isEqual(endTime) || i.isBefore(endTime);
        i = i.plus(APPROVAL_SLOT_DURATION_IN_MILLIS.longValue())) {
      // approve leave if expendable pilot count is more than 0
      int expendablePilotCount =
          getExpendablePilotsCount(
              i,
              i.plus(APPROVAL_SLOT_DURATION_IN_MILLIS.longValue()),
              nodeDto,
              totalActivePilotsCount,
              pilotIdToAllApprovedLeavesMap,
              maxBound);
      result.put(i.getMillis(), expendablePilotCount);
    }
    return result;
  }

  /**
   * Decides every pending request in priority order against the shared slot counts. The approved
   * and pending maps and the slot map are changed in place, so each decision sees the effect of
   * earlier approvals.
   */
  private void runForNode(
      Map<Long, List<PilotLeave>> pilotIdToPendingLeavesMap,
      Map<Long, List<PilotLeave>> pilotIdToAllApprovedLeavesMap,
      int totalActivePilotsCount,
      Map<Long, Integer> slotStartTimeToExpendablePilotsCountMap,
      DateTime startTime, String runId) {

    // values().size() is the number of pilots with pending leaves, not the number of leaves.
    log.info("leaves pending approval size {}", pilotIdToPendingLeavesMap.values().size());
    // pilot id wise ordered queue (decreasing order of priority)
    LinkedList<UnavailabilityApprovalEngineObject> orderedApprovalEngineObjectList =
        getPriorityWiseOrderedApprovalEngineObjectList(
            pilotIdToPendingLeavesMap,
            pilotIdToAllApprovedLeavesMap,
            totalActivePilotsCount,
            startTime);
    log.info("approval engine object size {}", orderedApprovalEngineObjectList.size());
    // Built once from the starting pending map. It still resolves leaves after
    // updateDataSourcesFromApprovalEngineOutcome removes them from pilotIdToPendingLeavesMap.
    // toMap throws if two leaves share an id.
    Map<Long, PilotLeave> pendingLeaveMap =
        pilotIdToPendingLeavesMap
            .values()
            .stream()
            .flatMap(List::stream)
            .collect(Collectors.toMap(PilotLeave::getId, x -> x));

    // Collects every decided request, approved or left pending, for a single log call per hub.
    List<UnavailabilityApprovalEngineObject> outcomeList = new ArrayList<>();

    // Each pass removes the head. A re-sort after an approval only reorders what remains, so the
    // loop runs once per pending leave.
    while (!CollectionUtils.isEmpty(orderedApprovalEngineObjectList)) {

      UnavailabilityApprovalEngineObject approvalEngineObject = orderedApprovalEngineObjectList.get(0);
      // Captures the priority state at decision time, pairing with the initial state recorded
      // after the first sort.
      approvalEngineObject.setFinalPriorityState();
      orderedApprovalEngineObjectList.remove(0);

      PilotLeave pendingLeave = pendingLeaveMap.get(approvalEngineObject.getPilotLeaveId());

      // Maps the leave start to its slot key on the same base as the capacity map.
      DateTime slotStartTimeForPendingLeave =
          getSlotStartTimeForPendingLeaveStartTime(startTime, pendingLeave.getStartTimestamp());

      // A request stays pending if its pilot already used the monthly maximum or its first slot
      // has no spare pilot. The slot must exist as a key, because a null value would fail on
      // unboxing.
      if (approvalEngineObject.getIsMaxAllowedLeavesAvailedInMonth()
          || slotStartTimeToExpendablePilotsCountMap.get(slotStartTimeForPendingLeave.getMillis())
              <= 0) {
        approvalEngineObject.setStatus(LeaveStatus.PENDING);
        log.info(
            "Leave with id:{}, not approved, max allowed leaves availed in month or no pilots to spare",
            approvalEngineObject.getPilotLeaveId());
      } else {
        // The first slot has already passed. Every later slot the leave touches must also have
        // spare capacity, or the request stays pending.
        if (isLeaveValidInConsequentSlots(
            pendingLeave, slotStartTimeForPendingLeave, slotStartTimeToExpendablePilotsCountMap)) {
          approvalEngineObject.setStatus(LeaveStatus.APPROVED);
          log.info("Leave with id:{}, approved", approvalEngineObject.getPilotLeaveId());
        } else {
          approvalEngineObject.setStatus(LeaveStatus.PENDING);
          log.info(
              "Leave with id:{}, not approved, not valid in consequent slots",
              approvalEngineObject.getPilotLeaveId());
        }
      }

      // Both outcomes are persisted. If saving fails, the object is reset to PENDING here, so the
      // approval bookkeeping below is skipped for it.
      updateDataSourcesFromApprovalEngineOutcome(
          approvalEngineObject, pilotIdToAllApprovedLeavesMap, pilotIdToPendingLeavesMap);

      if (approvalEngineObject.getStatus().equals(LeaveStatus.APPROVED)) {
        // An approval changes its pilot's month/21-day flags and the duration totals, so the
        // remaining queue is re-scored and re-sorted before the next pick.
        orderedApprovalEngineObjectList =
            updateApprovalEngineObjectListOnApprovalOfLeaveForPilot(
                orderedApprovalEngineObjectList,
                approvalEngineObject.getPilotId(),
                pilotIdToAllApprovedLeavesMap,
                pilotIdToPendingLeavesMap,
                totalActivePilotsCount,
                startTime);
        // Consumes one spare pilot in every slot the approved leave covers, so later requests in
        // those slots see less room.
        slotStartTimeToExpendablePilotsCountMap =
            updateExpendablePilotCount(pendingLeave, slotStartTimeToExpendablePilotsCountMap);
      }
      outcomeList.add(approvalEngineObject);
    }

    pilotLeaveSmartApprovalLogService.generateLogs(outcomeList, totalActivePilotsCount, runId);
  }

  /**
   * Floors a leave start to the start of its slot, counted from startTime. With a 10:00 base,
   * 30-minute slots and a leave at 11:10, 70 / 30 = 2 slots, giving 11:00. Java integer division
   * truncates toward zero, so a start up to one slot before the base maps to the base itself.
   */
  private DateTime getSlotStartTimeForPendingLeaveStartTime(
      DateTime startTime, DateTime leaveStartTime) {
    long slot =
        (leaveStartTime.getMillis() - startTime.getMillis())
            / APPROVAL_SLOT_DURATION_IN_MILLIS.longValue();
    return startTime.plus(slot * APPROVAL_SLOT_DURATION_IN_MILLIS.longValue());
  }

  /**
   * The smallest key is the startTime the map was built from, so slot alignment matches the keys
   * created in getSlotStartTimeToExpendablePilotCountForWindow.
   */
  private Map<Long, Integer> updateExpendablePilotCount(
      PilotLeave currentlyApprovedLeave,
      Map<Long, Integer> slotStartTimeToExpendablePilotsCountMap) {

    // Walks every slot the leave overlaps, starting at the slot that holds the leave's start time.
    // The map is changed in place and the same instance is returned. Counts never go below zero.
    DateTime slotStartTime =
        getSlotStartTimeForPendingLeaveStartTime(
            new DateTime(Collections.min(slotStartTimeToExpendablePilotsCountMap.keySet())),
            currentlyApprovedLeave.getStartTimestamp());
    for (DateTime i = slotStartTime;
        i.isBefore(currentlyApprovedLeave.getEndTimestamp());
        i = i.plus(APPROVAL_SLOT_DURATION_IN_MILLIS.longValue())) {
      // Every slot the leave covers must be a key; the value is unboxed directly. A count of 1
      // becomes 0, and 0 stays 0.
      int expendablePilotCount = slotStartTimeToExpendablePilotsCountMap.get(i.getMillis());
      slotStartTimeToExpendablePilotsCountMap.put(
          i.getMillis(), (expendablePilotCount - 1 < 0 ? 0 : expendablePilotCount - 1));
    }
    return slotStartTimeToExpendablePilotsCountMap;
  }

  /**
   * Only reads the map. It checks the slots after the given one whose start is before the leave
   * end; the caller checks the first slot. For a 10:00–11:00 leave with 30-minute slots, only
   * 10:30 is checked here. A slot starting exactly at the leave end is not needed.
   */
  private boolean isLeaveValidInConsequentSlots(
      PilotLeave leave,
      DateTime startTime,
      Map<Long, Integer> slotStartTimeToExpendablePilotsCountMap) {
    boolean result = true;
    for (DateTime nextSlotStartTime = startTime.plus(APPROVAL_SLOT_DURATION_IN_MILLIS.longValue());
        nextSlotStartTime.isBefore(leave.getEndTimestamp());
        nextSlotStartTime = nextSlotStartTime.plus(APPROVAL_SLOT_DURATION_IN_MILLIS.longValue())) {
      int expendablePilotsCount = slotStartTimeToExpendablePilotsCountMap.get(
          nextSlotStartTime.getMillis());
      if (expendablePilotsCount <= 0) {
        result = false;
        break;
      }
    }
    return result;
  }

  /**
   * Checks a proposed interval against the fixed maximum percentages (maxBound true), using
   * approved leaves fetched for that same interval. Every slot starting before endTime must have a
   * spare pilot. A missing key counts as no capacity. An interval with startTime not before
   * endTime checks no slot and returns true.
   */
  @Override
  public boolean canBeApproved(DateTime startTime, DateTime endTime, NodeDto nodeDto) {
    List<Long> pilots =
        erpService.getPilots(
            Arrays.asList(OnBoardingType.REGULAR, OnBoardingType.RELAY), nodeDto.getDisplayName());
    Integer totalActivePilotsCount = pilots.size();
    Map<Long, List<PilotLeave>> pilotIdToAllApprovedLeavesMap =
        leaveService.getApprovedPilotLeaves(pilots, startTime, endTime);
    Map<Long, Integer> slotStartTimeToExpendablePilotsCount =
        getSlotStartTimeToExpendablePilotCountForWindow(
            totalActivePilotsCount,
            startTime,
            endTime,
            pilotIdToAllApprovedLeavesMap,
            nodeDto,
            true);

    boolean result = true;
    for (DateTime nextSlotStartTime = startTime;
        nextSlotStartTime.isBefore(endTime);
        nextSlotStartTime = nextSlotStartTime.plus(APPROVAL_SLOT_DURATION_IN_MILLIS.longValue())) {
      Integer expendablePilotsCount =
          slotStartTimeToExpendablePilotsCount.get(nextSlotStartTime.getMillis());
      log.info(
          "expendablePilotsCount {} timestamp {} startTime {} endTime {} nodeDto {}",
          expendablePilotsCount,
          nextSlotStartTime,
          startTime,
          endTime,
          nodeDto);
      // Failures are logged a second time with the same fields before the loop stops at the first
      // slot that fails.
      if (null == expendablePilotsCount || expendablePilotsCount <= 0) {
        log.info(
            "expendablePilotsCount {} timestamp {} startTime {} endTime {} nodeDto {}",
            expendablePilotsCount,
            nextSlotStartTime,
            startTime,
            endTime,
            nodeDto);
        result = false;
        break;
      }
    }
    return result;
  }

  /**
   * Spare capacity for one slot is ceil(totalActivePilots × cap% / 100) minus the distinct pilots
   * with an approved leave overlapping [startTime, endTime). With 45 pilots and a 10% cap,
   * ceil(4.5) = 5; with 3 such pilots, 2 are spare. Negative results are returned as 0.
   */
  private int getExpendablePilotsCount(
      DateTime startTime,
      DateTime endTime,
      NodeDto nodeDto,
      int totalActivePilots,
      Map<Long, List<PilotLeave>> pilotIdToAllApprovedLeavesMap,
      boolean maxBound) {

    double maxUnavailabilityPercentage;

    // Hub membership only matters under maxBound, where it chooses between the two fixed
    // constants. Otherwise both branches read the historical cap for the slot start's date in IST.
    if (!((HashSet<Long>) LEAVE_UNAVAILABILITY_HUBS.value()).contains(nodeDto.getNodeId())) {
      if (maxBound) {
        maxUnavailabilityPercentage = MAX_UNAVAILABILITY_IN_PERCENTAGE.doubleValue();
      } else {
        maxUnavailabilityPercentage =
            changeoverHistoricalStatService.getUnavailabilityCap(
                nodeDto, startTime.withZone(ChronosConstants.IST).toLocalDate());
      }
    } else {
      if (maxBound) {
        maxUnavailabilityPercentage = MAX_UNAVAILABILITY_IN_PERCENTAGE_FOR_HUBS.doubleValue();
      } else {
        maxUnavailabilityPercentage =
            changeoverHistoricalStatService.getUnavailabilityCap(
                nodeDto, startTime.withZone(ChronosConstants.IST).toLocalDate());
      }
    }

    int maxUnavailablePilotsCount =
        (int) Math.ceil((totalActivePilots * maxUnavailabilityPercentage) / 100.0);

    // The overlap test is strict on both ends. A leave ending exactly at the slot start, or
    // starting exactly at the slot end, does not count. A pilot with several overlapping leaves
    // counts once.
    int currentUnavailablePilotsCount =
        (int)
            pilotIdToAllApprovedLeavesMap
                .values()
                .stream()
                .flatMap(List::stream)
                .filter(y -> (y.getEndTimestamp().isAfter(startTime) && y.getStartTimestamp().isBefore(endTime)))
                .map(PilotLeave::getPilotId)
                .distinct()
                .count();

    int expendablePilotsCount = maxUnavailablePilotsCount - currentUnavailablePilotsCount;

    log.info(
        "max unavailable pilots count = {}, current unavailable pilots count = {}, expendablePilotsCount {} totalActivePilots {} maxBound {} nodeDto {} between {} and {}",
        maxUnavailablePilotsCount,
        currentUnavailablePilotsCount,
        expendablePilotsCount,
        totalActivePilots,
        maxBound,
        nodeDto.getDisplayName(),
        startTime,
        endTime);

    return Math.max(expendablePilotsCount, 0);
  }

  /**
   * Re-scores the approved pilot's remaining requests, recomputes FIFO ranks over the whole queue
   * and sorts it by descending final priority. The filtered list holds the same objects as the
   * main queue, so setting factors on it updates the queued entries. The sort is stable, so ties
   * keep their previous order.
   */
  private LinkedList<UnavailabilityApprovalEngineObject>
      updateApprovalEngineObjectListOnApprovalOfLeaveForPilot(
          LinkedList<UnavailabilityApprovalEngineObject> approvalObjectList,
          Long pilotId,
          Map<Long, List<PilotLeave>> pilotIdToAllApprovedLeavesMap,
          Map<Long, List<PilotLeave>> pilotToPendingAppliedLeaveMap,
          Integer totalActivePilots,
          DateTime startTime) {

    // update priority factors for pilot on which current leave was applied
    LinkedList<UnavailabilityApprovalEngineObject> approvalObjectListForPilot =
        approvalObjectList
            .stream()
            .filter(x -> x.getPilotId().equals(pilotId))
            .collect(Collectors.toCollection(LinkedList::new));
    approvalObjectListForPilot =
        setPriorityFactorsForApprovalObjects(
            approvalObjectListForPilot,
            pilotToPendingAppliedLeaveMap,
            pilotIdToAllApprovedLeavesMap,
            startTime);

    // update fifo rank on all leaves which are pending
    approvalObjectList =
        setFifoRankWithinBucketForPendingPilotLeaves(
            approvalObjectList, pilotToPendingAppliedLeaveMap, pilotIdToAllApprovedLeavesMap);

    // sort the requests on the basis of updated priority scores
    approvalObjectList.sort(
        (o1, o2) ->
            Long.compare(
                o2.getFinalLeavePriority(totalActivePilots),
                o1.getFinalLeavePriority(totalActivePilots)));
    return approvalObjectList;
  }

  /**
   * Wraps every pending leave in an engine object, sets its boolean priority flags, ranks it
   * within its score bucket and sorts by descending final priority. Initial state is recorded only
   * after that first ordering.
   */
  private LinkedList<UnavailabilityApprovalEngineObject> getPriorityWiseOrderedApprovalEngineObjectList(
      Map<Long, List<PilotLeave>> pilotToPendingAppliedLeaveMap,
      Map<Long, List<PilotLeave>> pilotIdToAllApprovedLeavesMap,
      Integer totalActivePilots,
      DateTime startTime) {

    LinkedList<UnavailabilityApprovalEngineObject> approvalEngineObjects =
        pilotToPendingAppliedLeaveMap
            .values()
            .stream()
            .flatMap(List::stream)
            .map(UnavailabilityApprovalEngineObject::new)
            .collect(Collectors.toCollection(LinkedList::new));

    approvalEngineObjects =
        setPriorityFactorsForApprovalObjects(
            approvalEngineObjects,
            pilotToPendingAppliedLeaveMap,
            pilotIdToAllApprovedLeavesMap,
            startTime);

    approvalEngineObjects =
        setFifoRankWithinBucketForPendingPilotLeaves(
            approvalEngineObjects, pilotToPendingAppliedLeaveMap, pilotIdToAllApprovedLeavesMap);

    approvalEngineObjects.sort(
        (o1, o2) ->
            Long.compare(
                o2.getFinalLeavePriority(totalActivePilots),
                o1.getFinalLeavePriority(totalActivePilots)));

    approvalEngineObjects.forEach(UnavailabilityApprovalEngineObject::setInitialPriorityState);
    return approvalEngineObjects;
  }

  /**
   * For each object, the pilot's approved leaves (empty if none) and the slot start of its pending
   * leave feed the in-month, past-21-days and monthly-maximum flags; the last also uses the
   * pilot's home node from the pool cache. The pending lookup is rebuilt from the current pending
   * map, so every object's leave must still be in it.
   */
  private LinkedList<UnavailabilityApprovalEngineObject> setPriorityFactorsForApprovalObjects(
      LinkedList<UnavailabilityApprovalEngineObject> approvalEngineObjects,
      Map<Long, List<PilotLeave>> pilotToPendingAppliedLeaveMap,
      Map<Long, List<PilotLeave>> pilotIdToAllApprovedLeavesMap,
      DateTime startTime) {

    Map<Long, PilotLeave> pendingLeaveMap =
        pilotToPendingAppliedLeaveMap
            .values()
            .stream()
            .flatMap(List::stream)
            .collect(Collectors.toMap(PilotLeave::getId, x -> x));

    approvalEngineObjects.forEach(
        outcome -> {
          leaveValidationService.isApprovalOutcomeObjectInitialised(outcome);
          Long pilotId = outcome.getPilotId();
          // Cache lookup with the second argument true; its home node is passed to the monthly
          // maximum check.
          PilotCacheObject pilotCacheObject = pilotPoolCacheService.get(pilotId, true);
          List<PilotLeave> leaves =
              pilotIdToAllApprovedLeavesMap.getOrDefault(pilotId, new ArrayList<>());
          DateTime slotStartTimeForLeave =
              getSlotStartTimeForPendingLeaveStartTime(
                  startTime, pendingLeaveMap.get(outcome.getPilotLeaveId()).getStartTimestamp());
          outcome.setIsLeaveAppliedInMonth(slotStartTimeForLeave, leaves);
          outcome.setIsLeaveAppliedInPast21Days(slotStartTimeForLeave, leaves);
          outcome.setIsMaxAllowedLeavesAvailedInMonth(
              slotStartTimeForLeave, leaves, pilotCacheObject.getHomeNode());
        });

    return approvalEngineObjects;
  }

  /**
   * Groups objects by their boolean-rule score, then ranks each group on its own. Within a group,
   * after sorting by total duration and then creation time, the first object gets rank size − 1
   * and the last gets 0; a group of three gets 2, 1, 0. Only the group lists are sorted; the
   * queue's order is left to the caller.
   */
  private LinkedList<UnavailabilityApprovalEngineObject>
      setFifoRankWithinBucketForPendingPilotLeaves(
          LinkedList<UnavailabilityApprovalEngineObject> approvalEngineObjects,
          Map<Long, List<PilotLeave>> pilotLeavesPendingForApproval,
          Map<Long, List<PilotLeave>> pilotToAllApprovedLeavesMap) {

    // group approval outcome objects by their boolean rule score
    Map<Long, List<UnavailabilityApprovalEngineObject>> bucketScoreToOutcomeObjectsMap =
        approvalEngineObjects
            .stream()
            .collect(
                Collectors.groupingBy(
                    UnavailabilityApprovalEngineObject::getScoreFromBooleanRules));

    for (Entry<Long, List<UnavailabilityApprovalEngineObject>> entry :
        bucketScoreToOutcomeObjectsMap.entrySet()) {
      List<UnavailabilityApprovalEngineObject> outcomeList =
          sortPilotLeavesListByDurationAndApplicationTime(
              entry.getValue(), pilotLeavesPendingForApproval, pilotToAllApprovedLeavesMap);
      IntStream.range(0, outcomeList.size())
          .forEach(idx -> outcomeList.get(idx).setFifoRank(outcomeList.size() - 1L - idx));
    }

    return approvalEngineObjects;
  }

  /**
   * Sets each object's total leave duration in millis to the sum of its pilot's approved leaves in
   * the map plus this one pending leave. The pilot's other pending leaves are not added. With 8
   * hours approved and a 4-hour request, the total is 43,200,000 ms. Approved leaves added during
   * the run raise later totals.
   */
  private List<UnavailabilityApprovalEngineObject> setTotalLeaveDurationTimeForApprovalObjects(
      List<UnavailabilityApprovalEngineObject> approvalEngineObjects,
      Map<Long, List<PilotLeave>> pilotIdToLeavesPendingForApprovalMap,
      Map<Long, List<PilotLeave>> pilotIdToAllApprovedLeavesMap) {

    Map<Long, Long> outcomeObjectIdToLeaveDurationInCurrentMonthMap = new HashMap<>();
    Map<Long, Long> pilotIdToApprovedLeavesDurationMap = new HashMap<>();
    pilotIdToAllApprovedLeavesMap.forEach(
        (pilotId, approvedLeaves) -> {
          Long approvedLeaveDuration =
              approvedLeaves
                  .stream()
                  .collect(
                      Collectors.summingLong(
                          y ->
                              y.getEndTimestamp().getMillis()
                                  - y.getStartTimestamp().getMillis()));
          pilotIdToApprovedLeavesDurationMap.put(pilotId, approvedLeaveDuration);
        });

    pilotIdToLeavesPendingForApprovalMap.forEach(
        (pilotId, pendingLeaves) ->
            pendingLeaves.forEach(
                pendingLeave -> {
                  // getOrDefault gives 0 for pilots with no approved leave in the map.
                  Long totalDuration =
                      pilotIdToApprovedLeavesDurationMap.getOrDefault(pilotId, 0L)
                          + pendingLeave.getEndTimestamp().getMillis()
                          - pendingLeave.getStartTimestamp().getMillis();
                  outcomeObjectIdToLeaveDurationInCurrentMonthMap.put(
                      pendingLeave.getId(), totalDuration);
                }));

    approvalEngineObjects.forEach(
        object ->
            object.setTotalLeaveDuration(
                outcomeObjectIdToLeaveDurationInCurrentMonthMap.get(object.getPilotLeaveId())));

    return approvalEngineObjects;
  }

  // sort by total leave duration, then by leave application time
  private List<UnavailabilityApprovalEngineObject> sortPilotLeavesListByDurationAndApplicationTime(
      List<UnavailabilityApprovalEngineObject> approvalEngineObjects,
      Map<Long, List<PilotLeave>> pilotIdToLeavesPendingForApprovalMap,
      Map<Long, List<PilotLeave>> pilotIdToAllApprovedLeavesMap) {

    approvalEngineObjects =
        setTotalLeaveDurationTimeForApprovalObjects(
            approvalEngineObjects,
            pilotIdToLeavesPendingForApprovalMap,
            pilotIdToAllApprovedLeavesMap);

    Map<Long, PilotLeave> pendingLeaveMap =
        pilotIdToLeavesPendingForApprovalMap
            .values()
            .stream()
            .flatMap(List::stream)
            .collect(Collectors.toMap(PilotLeave::getId, x -> x));

    // Application time is the pending leave's creation timestamp in millis; it breaks ties between
    // equal durations.
    approvalEngineObjects.forEach(
        object ->
            object.setLeaveApplicationTimestamp(
                pendingLeaveMap.get(object.getPilotLeaveId()).getCreatedTimestamp().getMillis()));

    approvalEngineObjects.sort(
        (o1, o2) -> {
          // Ascending order puts shorter totals first; with equal totals, the earlier-created
          // request comes first.
          if (!o1.getTotalLeaveDuration().equals(o2.getTotalLeaveDuration())) {
            return o1.getTotalLeaveDuration().compareTo(o2.getTotalLeaveDuration());
          }
          return o1.getLeaveApplicationTimestamp().compareTo(o2.getLeaveApplicationTimestamp());
        });

    return approvalEngineObjects;
  }

  /**
   * Persists one decision and keeps the in-memory maps in line with what was actually saved. If
   * nothing was saved, the status becomes PENDING and both maps stay unchanged.
   */
  private void updateDataSourcesFromApprovalEngineOutcome(
      UnavailabilityApprovalEngineObject approvalEngineObject,
      Map<Long, List<PilotLeave>> pilotIdToAllApprovedLeavesMap,
      Map<Long, List<PilotLeave>> pilotIdToPendingLeavesMap) {

    List<PilotLeave> savedLeaves =
        persistLeavesStatus(Collections.singletonList(approvalEngineObject));
    if (savedLeaves.isEmpty()) {
      approvalEngineObject.setStatus(LeaveStatus.PENDING);
    }

    // Saved approvals are appended to the pilot's approved list, so later overlap counts, duration
    // totals and monthly flags include them.
    savedLeaves
        .stream()
        .filter(x -> x.getStatus().equals(LeaveStatus.APPROVED))
        .forEach(
            x -> {
              if (pilotIdToAllApprovedLeavesMap.containsKey(x.getPilotId())) {
                pilotIdToAllApprovedLeavesMap.get(x.getPilotId()).add(x);
              } else {
                List<PilotLeave> newApprovedLeaves = new ArrayList<>();
                newApprovedLeaves.add(x);
                pilotIdToAllApprovedLeavesMap.put(x.getPilotId(), newApprovedLeaves);
              }
            });

    // Every saved leave, approved or still pending, leaves the pending map, matched by id. That
    // removes it from later duration totals and priority-factor lookups.
    savedLeaves.forEach(
        savedLeave -> {
          Optional<PilotLeave> leave =
              pilotIdToPendingLeavesMap
                  .get(savedLeave.getPilotId())
                  .stream()
                  .filter(y -> y.getId().equals(savedLeave.getId()))
                  .findFirst();
          if (leave.isPresent()) {
            pilotIdToPendingLeavesMap.get(savedLeave.getPilotId()).remove(leave.get());
          }
        });
  }

  /**
   * Writes each status as the system user with a fixed remark. An exception is logged and
   * swallowed, so a failed leave is simply missing from the returned list, which callers treat as
   * not saved.
   */
  private List<PilotLeave> persistLeavesStatus(
      List<UnavailabilityApprovalEngineObject> outcomeObjectList) {
    List<PilotLeave> savedLeaves = new ArrayList<>();

    outcomeObjectList.forEach(
        x -> {
          try {
            savedLeaves.add(
                leaveService.modifyLeaveStatus(
                    x.getPilotLeaveId(),
                    Constants.SYSTEM_USER,
                    x.getStatus(),
                    "Action taken by system",
                    true));
          } catch (Exception ex) {
            log.error("Failure on updating leave status for leave: {}, ", x.getPilotLeaveId(), ex);
          }
        });
    return savedLeaves;
  }
}
