/*
 * Manages pilot leave records (error messages call them unavailability): creating, approving,
 * re-timing, soft-deleting and querying them, and reacting to the start and end events that
 * creation, approval and re-timing schedule. Every write goes through a private save that persists
 * the leave and then refreshes the pilot's entry in the pilot pool cache, so cached pilot state
 * follows the database. When a system-user change collides with existing approved or pending
 * leaves, those leaves are moved out of the way through shiftLeavesFromStartTime, which calls back
 * into updateLeaveTime; collisions from other users are rejected instead. The leave-start handler
 * runs under a per-pilot lock, drops a planned duty and can insert a system leave filling the gap
 * since the pilot's previous leave, while the DNG path builds leaves for the gaps between
 * overlapping leaves.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import static com.dortavik.prime.tracking.pilot.common.enums.LeaveStatus.APPROVED;
import static com.dortavik.prime.tracking.pilot.common.enums.LeaveStatus.PENDING;
import static com.dortavik.prime.tracking.pilot.common.enums.LeaveStatus.REJECTED;
import static com.dortavik.prime.tracking.pilot.common.enums.PenaltyType.NO_PENALTY;
import static com.dortavik.prime.tracking.pilot.common.service.v2.allocation.enums.AllocationEnums.LEAVE_BUFFER_FOR_DUTY_REPORT;
import static com.dortavik.prime.tracking.pilot.common.util.Constants.HOUR_IN_DAY;
import static com.dortavik.prime.tracking.pilot.common.util.Constants.SYSTEM_USER;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.enums.PilotState;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.eda.service.CommandExecutor;
import com.dortavik.prime.tracking.pilot.common.annotation.Lock;
import com.dortavik.prime.tracking.pilot.common.annotation.Locks;
import com.dortavik.prime.tracking.pilot.common.dto.NotificationDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.PilotLeaveAbsentCountDto;
import com.dortavik.prime.tracking.pilot.common.enums.DutyDeletionReason;
import com.dortavik.prime.tracking.pilot.common.enums.LeaveConstants;
import com.dortavik.prime.tracking.pilot.common.enums.LeaveStatus;
import com.dortavik.prime.tracking.pilot.common.enums.LeaveType;
import com.dortavik.prime.tracking.pilot.common.enums.PenaltyType;
import com.dortavik.prime.tracking.pilot.common.enums.PilotAppNotificationType;
import com.dortavik.prime.tracking.pilot.common.enums.PilotLeaveReason;
import com.dortavik.prime.tracking.pilot.common.enums.erp.OnBoardingType;
import com.dortavik.prime.tracking.pilot.common.enums.lockspace.LockNamespace;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.leave.HubwiseLeaveThreshold;
import com.dortavik.prime.tracking.pilot.common.model.mysql.leave.PilotLeave;
import com.dortavik.prime.tracking.pilot.common.pojo.prometheus.LeavePrometheusStat;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.custom.PilotLeaveCustomRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.leave.PilotLeaveRepository;
import com.dortavik.prime.tracking.pilot.common.service.ActivityDeletionService;
import com.dortavik.prime.tracking.pilot.common.service.AsyncLazyService;
import com.dortavik.prime.tracking.pilot.common.service.DriverErpService;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.LeaveService;
import com.dortavik.prime.tracking.pilot.common.service.LeaveValidationService;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.UnavailabilityApprovalService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.enums.AllocationEnums;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.PilotPoolCacheService;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.LeaveEndEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.LeaveStartEvent;
import com.dortavik.prime.tracking.pilot.common.util.CommonUtils;
import com.dortavik.prime.tracking.pilot.common.util.Constants;
import com.dortavik.prime.tracking.pilot.common.util.Pair;
import com.dortavik.prime.tracking.pilot.common.util.dateTime.TimeUtilsPrime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class LeaveServiceImpl implements LeaveService {

  private static final Logger log = LoggerFactory.getLogger(LeaveServiceImpl.class);

  @Autowired
  private PilotLeaveRepository pilotLeaveRepository;

  @Autowired
  private DutyService dutyService;

  @Autowired
  private PilotLeaveCustomRepository pilotLeaveCustomRepository;

  @Autowired
  private ActivityDeletionService activityDeletionService;

  @Autowired
  private UserService userService;

  @Autowired
  private UnavailabilityApprovalService unavailabilityApprovalService;

  /**
   * Injected as a lazy proxy, so the AsyncLazyService bean is resolved on first use; it is used
   * only to send the pilot-app notification when a leave starts during an in-progress duty.
   */
  @Lazy @Autowired private AsyncLazyService asyncLazyService;

  @Autowired private PilotPoolCacheService pilotPoolCacheService;
  @Autowired private CommandExecutor commandExecutor;
  @Autowired private LeaveValidationService leaveValidationService;
  @Autowired private PrimePropertyService primePropertyService;

  /**
   * Supplies the temporary-pilot check that forces auto-approval, and the list of active REGULAR
   * and RELAY pilots for the hub stats.
   */
  @Autowired
  private DriverErpService erpService;

  /**
   * Creates a leave in PENDING state, optionally approves it at once, and schedules its start and
   * end events. Returns empty only when a system-user request has an invalid window; requests from
   * other users with bad times are left to validateLeaveTimes. A collision with the pilot's
   * approved or pending leaves throws for non-system users, while system requests first make room
   * by trimming or shifting those leaves.
   */
  @Override
  public Optional<PilotLeave> addNewLeave(
      Long pilotId,
      DateTime startTime,
      DateTime endTime,
      PilotLeaveReason reason,
      String remarks,
      Boolean autoApproved,
      Long associatedUserId,
      LeaveType leaveType)
      throws Exception {
    log.info(
        "Generating new leave for pilotId {}, startTime {}, endTime {}, reason {}, remarks {}, autoApproved {}, associatedUserId {}, leaveType {}",
        pilotId, startTime, endTime, reason, remarks, autoApproved, associatedUserId, leaveType);

    // The cached pilot supplies the home node used for time validation and for the hub-specific
    // threshold; requireNonNull throws if either the pilot or its home node is missing.
    PilotCacheObject pilot = pilotPoolCacheService.get(pilotId, true);
    requireNonNull(pilot);

    if (validateLeaveInput(pilotId, pilot.getHomeNode(), startTime, endTime,
        associatedUserId)) {
      return Optional.empty();
    }

    // Temporary pilots are always auto-approved and, because of the !isTemp guard below, skip the
    // unavailability-threshold check.
    boolean isTemp = erpService.isTemp(pilotId);
    if(isTemp){
        autoApproved = true;
    }

    // This percentage only feeds the exception text below; the actual threshold decision is made
    // by unavailabilityApprovalService.canBeApproved.
    Double maxUnavailabilityInPercentage = LeaveConstants.MAX_UNAVAILABILITY_IN_PERCENTAGE
        .doubleValue();
    if (LeaveConstants.LEAVE_UNAVAILABILITY_HUBS.<HashSet<Long>>value()
        .contains(pilot.getHomeNode().getNodeId())) {
      maxUnavailabilityInPercentage = LeaveConstants.MAX_UNAVAILABILITY_IN_PERCENTAGE_FOR_HUBS
          .doubleValue();
    }

    // The threshold check applies only to auto-approval requested by a non-system user for a
    // non-temporary pilot, so pending leaves and system-created leaves are never rejected here.
    if (autoApproved && !isTemp && !Constants.SYSTEM_USER.equals(associatedUserId)) {
      boolean canBeApproved = unavailabilityApprovalService.canBeApproved(startTime, endTime,
          pilot.getHomeNode());
      if (!canBeApproved) {
        throw new IllegalArgumentException(
            "Leave cannot be approved as it is crossing max threshold of "
                + maxUnavailabilityInPercentage + "%");
      }
    }
    // Overlap uses strict bounds (existing end > new start and existing start < new end), so a
    // leave ending exactly when the new one starts, such as 08:00-12:00 against a new 12:00-16:00,
    // is not a collision.
    List<PilotLeave> overlappingLeaves = pilotLeaveRepository
        .findByPilotIdAndEndTimestampGreaterThanAndStartTimestampLessThanAndStatusInAndIsActiveIsTrue(
            pilotId,
            startTime, endTime, Arrays.asList(APPROVED, PENDING));
    if (!CollectionUtils.isEmpty(overlappingLeaves)) {
      // equals is called on associatedUserId, so it must be non-null whenever an overlap exists.
      if (!associatedUserId.equals(Constants.SYSTEM_USER)) {
        throw new PrimeException("Unavailability already exists");
      }
      // For the system user, an auto-approved forced sick leave removes or trims the overlapped
      // leaves; any other reason moves them to start at the new leave's end.
      if (autoApproved && PilotLeaveReason.FORCED_SICK_LEAVE.equals(reason)) {
        log.info("Pilot to be moved on forced sick leave");
        adjustOverlappingLeavesForForcedSickLeave(overlappingLeaves, endTime);
      } else {
        shiftLeavesFromStartTime(overlappingLeaves, endTime, NO_PENALTY,
            "New Leave");
      }
    }

    // The leave is always persisted as PENDING first, so approval goes through modifyLeaveStatus,
    // which applies the complete-rest shift and activity deletion; createdBy, approvedBy and
    // lastUpdatedBy all start as the requesting user.
    PilotLeave newLeave = new PilotLeave();
    newLeave.setPilotId(pilotId);
    newLeave.setStartTimestamp(startTime);
    newLeave.setEndTimestamp(endTime);
    newLeave.setStatus(LeaveStatus.PENDING);
    newLeave.setReason(reason);
    newLeave.setRemarks(remarks);
    newLeave.setLeaveType(leaveType);
    newLeave.setCreatedBy(associatedUserId);
    newLeave.setApprovedBy(associatedUserId);
    newLeave.setLastUpdatedBy(associatedUserId);
    newLeave.setEvaluatedByApprovalEngine(false);
    newLeave = save(newLeave);
    // modifyLeaveStatus can move a REGULAR leave, so newLeave is replaced with its result before
    // events are scheduled; it also throws if the start is already past and the approver id is not
    // 1.
    if (autoApproved) {
      newLeave = modifyLeaveStatus(newLeave.getId(), associatedUserId, LeaveStatus.APPROVED,
          remarks, false);
    }
    // The start event fires LEAVE_BUFFER_FOR_DUTY_REPORT milliseconds early (Joda's minus(long)
    // takes milliseconds); handleEvent then refreshes the cache and reschedules itself at the real
    // start.
    createLeaveStartEvent(newLeave.getId(), newLeave.getPilotId(),
        newLeave.getStartTimestamp().minus(LEAVE_BUFFER_FOR_DUTY_REPORT.longValue()));
    createLeaveEndEvent(newLeave.getId(), newLeave.getPilotId(), newLeave.getEndTimestamp());
    return Optional.of(newLeave);
  }

  /**
   * Returns true to mean "skip, nothing to do", not "valid". Non-system users go through
   * validateLeaveTimes against the home node and always get false here, so any rejection there
   * must come as an exception; for the system user an invalid window per validateSystemLeaveTimes
   * is logged and returns true.
   */
  private boolean validateLeaveInput(Long pilotId, NodeDto nodeDto, DateTime startTime,
      DateTime endTime, Long associatedUserId) {
    if (!Constants.SYSTEM_USER.equals(associatedUserId)) {
      leaveValidationService.validateLeaveTimes(nodeDto, startTime, endTime);
    } else {
      boolean isValid = leaveValidationService.validateSystemLeaveTimes(startTime, endTime);
      if (!isValid) {
        log.info(
            "Pilot id {} windowEndTimestamp {} is before windowStartTimestamp {}. No actions needed",
            pilotId, endTime, startTime);
        return true;
      }
    }
    return false;
  }

  /**
   * Guards the callers that read getHomeNode() right after the cache lookup; it throws
   * PrimeException rather than returning a flag.
   */
  private void requireNonNull(PilotCacheObject pilotCacheObject) {
    if(pilotCacheObject == null || pilotCacheObject.getHomeNode() == null){
        throw new PrimeException("PILOT LEAVE EXCEPTION : Either pilot not present or pilot home Node is null");
    }
  }

  /**
   * Sets a new status on an active PENDING leave; any other current status, a missing leave, or a
   * past start with an approver id other than 1 throws, and approverId must be non-null. Remarks
   * are appended after a "|" separator, so "sick" followed by "ok" gives "sick|ok". On approval a
   * REGULAR leave may be pushed later by the pilot's complete-rest duration, activities for the
   * leave are deleted, and start and end events are scheduled for the final timestamps.
   */
  @Override
  public PilotLeave modifyLeaveStatus(
      Long leaveId,
      Long approverId,
      LeaveStatus status,
      String remarks,
      Boolean isModifiedByApprovalEngine)
      throws PrimeException {
    PilotLeave pilotLeave = pilotLeaveRepository.findByIdAndIsActiveIsTrue(leaveId);
    if (pilotLeave == null) {
      throw new PrimeException("Unavailability does not exist");
    }
    if (!pilotLeave.getStatus().equals(PENDING)) {
      throw new PrimeException("Unavailability is not allowed to be modified");
    }
    if (pilotLeave.getStartTimestamp().isBeforeNow() && !approverId.equals(1L)) {
      throw new PrimeException("Unavailability cannot be modified for leave starting in past");
    }
    pilotLeave.setApprovedBy(approverId);
    pilotLeave.setApprovedOnTimestamp(DateTime.now());
    pilotLeave.setStatus(status);
    pilotLeave.setRemarks(pilotLeave.getRemarks() + "|" + remarks);
    if (Boolean.TRUE.equals(isModifiedByApprovalEngine)) {
      pilotLeave.setEvaluatedByApprovalEngine(true);
    }
    save(pilotLeave);
    // The shift runs after the status is saved because updateLeaveTime reloads the leave by id and
    // must see the approved row; a 10:00-18:00 leave with a 2-hour rest duration becomes
    // 12:00-20:00. Passing SYSTEM_USER makes any leave the shift collides with move aside instead
    // of failing, and the false flag skips the past-time checks.
    if (LeaveStatus.APPROVED.equals(pilotLeave.getStatus())
        && LeaveType.REGULAR.equals(pilotLeave.getLeaveType())) {
      Optional<Duration> leaveShiftDuration = dutyService
          .getCompleteRestDuration(pilotLeave.getPilotId(), pilotLeave.getStartTimestamp());
      if (leaveShiftDuration.isPresent()) {
        log.info(
            "Shifting leave:{} by {} seconds",
            pilotLeave.getId(),
            leaveShiftDuration.get().getStandardSeconds());
        Duration duration = leaveShiftDuration.get();
        Optional<PilotLeave> updatedLeave = updateLeaveTime(
            pilotLeave.getId(),
            pilotLeave.getPilotId(),
            pilotLeave.getStartTimestamp().plus(duration),
            pilotLeave.getEndTimestamp().plus(duration),
            pilotLeave.getReason(),
            "SHIFT FOR COMPLETE REST",
            Constants.SYSTEM_USER,
            Boolean.FALSE);
        // An empty result, meaning the system window was judged invalid, leaves the unshifted
        // leave in place.
        if (updatedLeave.isPresent()) {
          pilotLeave = updatedLeave.get();
        }
      }
    }
    if (LeaveStatus.APPROVED.equals(pilotLeave.getStatus())) {
      log.info("Deleting activities for leave id {}", pilotLeave.getId());
      // Activity deletion failures are logged and swallowed, so the status change stays saved and
      // event scheduling still happens.
      try {
        activityDeletionService.deleteActivitiesForLeave(pilotLeave, approverId);
      } catch (Exception ex) {
        log.error("Failed to update activities with leave id {}", pilotLeave.getId(), ex);
      }
    }
    // recreate the task after leave modification
    createLeaveStartEvent(pilotLeave.getId(), pilotLeave.getPilotId(),
        pilotLeave.getStartTimestamp().minus(LEAVE_BUFFER_FOR_DUTY_REPORT.longValue()));
    // Events are scheduled whatever the new status is, including REJECTED;
    // handleEvent(LeaveStartEvent) re-checks approval when it fires.
    createLeaveEndEvent(pilotLeave.getId(), pilotLeave.getPilotId(), pilotLeave.getEndTimestamp());
    return pilotLeave;
  }

  /**
   * Changes only the reason and appends remarks after "|"; status, times and scheduled events are
   * untouched, and unlike modifyLeaveStatus no status or past-start restriction applies.
   */
  @Override
  public PilotLeave modifyLeaveReason(Long leaveId, PilotLeaveReason leaveReason, String remarks) {
    PilotLeave pilotLeave = pilotLeaveRepository.findByIdAndIsActiveIsTrue(leaveId);
    if (pilotLeave == null) {
      throw new PrimeException("Unavailability does not exist");
    }
    pilotLeave.setReason(leaveReason);
    pilotLeave.setRemarks(pilotLeave.getRemarks() + "|" + remarks);
    save(pilotLeave);
    return pilotLeave;
  }

  /**
   * Returns null for a missing or soft-deleted leave.
   */
  @Override
  public PilotLeave getPilotLeave(Long leaveId) {
    return pilotLeaveRepository.findByIdAndIsActiveIsTrue(leaveId);
  }

  /**
   * Counts leave days for the leaves the repository returns for the window, rounding each leave's
   * span up to whole units of Constants.MILLIS_IN_DAY_DOUBLE and clipping only at endDate, never
   * at startDate. With day-length units, a 25-hour leave ending before endDate adds ceil(1.04) =
   * 2, and one starting 6 hours before endDate and running past it adds ceil(0.25) = 1; a leave
   * starting at or after endDate adds nothing.
   */
  @Override
  public Integer pilotLeaveInDays(Long pilotId, DateTime startDate, DateTime endDate) {
    Integer val = 0;
    List<PilotLeave> leaves =
        pilotLeaveRepository.findByPilotIdAndStartingBetween(
            pilotId, startDate.getMillis(), endDate.getMillis());
    if (CollectionUtils.isEmpty(leaves)) {
      return val;
    }
    for (PilotLeave leave : leaves) {
      if (leave.getEndTimestamp().getMillis() < endDate.getMillis()) {
        val +=
            (int)
                Math.ceil(
                    (leave.getEndTimestamp().getMillis() - leave.getStartTimestamp().getMillis())
                        / Constants.MILLIS_IN_DAY_DOUBLE);

      } else if (leave.getStartTimestamp().getMillis() < endDate.getMillis()) {
        val +=
            (int)
                Math.ceil(
                    (endDate.getMillis() - leave.getStartTimestamp().getMillis())
                        / Constants.MILLIS_IN_DAY_DOUBLE);
      }
    }
    return val;
  }

  @Override
  public List<PilotLeave> getPilotLeaves(Long pilotId, DateTime startDate, DateTime endDate) {
    return pilotLeaveRepository.findByPilotIdAndStartingBetween(
        pilotId, startDate.getMillis(), endDate.getMillis());
  }

  /**
   * A null or empty pilotIds list means all pilots. Only active APPROVED leaves overlapping the
   * window with strict bounds are returned, grouped by pilot id; pilots without leaves have no
   * key, and no match yields an empty mutable map.
   */
  @Override
  public Map<Long, List<PilotLeave>> getApprovedPilotLeaves(
      List<Long> pilotIds, DateTime startDate, DateTime endDate) {

    if (CollectionUtils.isEmpty(pilotIds)) {
      return getAllPilotLeaves(startDate, endDate);
    }

    List<PilotLeave> pilotLeaves =
        pilotLeaveRepository
            .findByPilotIdInAndEndTimestampGreaterThanAndStartTimestampLessThanAndStatusAndIsActiveIsTrue(
                pilotIds, startDate, endDate, APPROVED);

    if (CollectionUtils.isEmpty(pilotLeaves)) {
      return new HashMap<>();
    }

    return pilotLeaves.stream().collect(Collectors.groupingBy(PilotLeave::getPilotId));
  }

  private Map<Long, List<PilotLeave>> getAllPilotLeaves(DateTime startDate, DateTime endDate) {

    List<PilotLeave> pilotLeaves =
        pilotLeaveRepository
            .findByEndTimestampGreaterThanAndStartTimestampLessThanAndStatusAndIsActiveIsTrue(
                startDate, endDate, APPROVED);

    if (CollectionUtils.isEmpty(pilotLeaves)) {
      return new HashMap<>();
    }

    return pilotLeaves.stream().collect(Collectors.groupingBy(PilotLeave::getPilotId));
  }

  /**
   * Returns active APPROVED leaves still running after endDate, grouped by pilot; unlike
   * getApprovedPilotLeaves there is no all-pilots fallback for an empty list.
   */
  @Override
  public Map<Long, List<PilotLeave>> getPilotLeavesEndTimeMoreThan(
      List<Long> pilotIds, DateTime endDate) {

    List<PilotLeave> pilotLeaves =
        pilotLeaveRepository.findByPilotIdInAndEndTimestampGreaterThanAndStatusAndIsActiveIsTrue(
            pilotIds, endDate, APPROVED);
    if (CollectionUtils.isEmpty(pilotLeaves)) {
      return new HashMap<>();
    }

    return pilotLeaves.stream().collect(Collectors.groupingBy(PilotLeave::getPilotId));
  }

  /**
   * Moves an active leave to a new window, replaces its reason and appends remarks after " | ".
   * Returns empty for an invalid system window or a null id, and throws for a missing leave or,
   * when the user is not the system user, for a collision. System-user collisions are resolved by
   * shifting the other leaves, which re-enters this method for each of them, and only the events
   * whose timestamp actually changed are rescheduled.
   */
  @Override
  public Optional<PilotLeave> updateLeaveTime(Long pilotLeaveId,
      Long pilotId, DateTime startTime, DateTime endTime, PilotLeaveReason reason, String remarks,
      Long userIdResponsibleForChange, Boolean isPastTimeEditEnable) throws PrimeException {

      PilotCacheObject pilot = pilotPoolCacheService.get(pilotId, true);
      requireNonNull(pilot);

      if (validateLeaveInput(pilotId, pilot.getHomeNode(), startTime, endTime,
        userIdResponsibleForChange)) {
      return Optional.empty();
    }

    if (pilotLeaveId == null) {
      return Optional.empty();
    }
    List<PilotLeave> overlappingLeaves =
        pilotLeaveRepository
            .findByPilotIdAndEndTimestampGreaterThanAndStartTimestampLessThanAndStatusInAndIsActiveIsTrue(
                pilotId,
                startTime,
                endTime,
                Arrays.asList(APPROVED, PENDING));
    // A single overlap that is this same leave is not a collision, because the leave being moved
    // naturally overlaps its new window; extending 10:00-12:00 to 10:00-14:00 finds only itself.
    if (!CollectionUtils.isEmpty(overlappingLeaves)
        && (overlappingLeaves.size() > 1
            || !overlappingLeaves.get(0).getId().equals(pilotLeaveId))) {
      if (!userIdResponsibleForChange.equals(Constants.SYSTEM_USER)) {
        throw new PrimeException("Unavailability already exists");
      }
      // The leave being moved is filtered out, so only the others are shifted to start at the new
      // end time.
      overlappingLeaves =
          overlappingLeaves.stream()
              .filter(x -> !x.getId().equals(pilotLeaveId))
              .collect(Collectors.toList());
      shiftLeavesFromStartTime(overlappingLeaves, endTime, NO_PENALTY, remarks);
    }
    PilotLeave leave = pilotLeaveRepository.findByIdAndIsActiveIsTrue(pilotLeaveId);
    if (leave == null) {
      throw new PrimeException(
          String.format("Pilot unavailability with Id=%d not found", pilotLeaveId));
    }

    // With this flag set, a leave that has started may only keep its start, and the new end must
    // be no earlier than HOUR_IN_DAY hours before now; when false, as in internal shifts, neither
    // rule applies. The flag is unboxed, so it must be non-null.
    if (isPastTimeEditEnable) {
      if (leave.getStartTimestamp().isBefore(DateTime.now())
          && !leave.getStartTimestamp().equals(startTime)) {
        throw new PrimeException("Unavailability in past, start time can not be updated");
      }

      if (DateTime.now().minusHours(HOUR_IN_DAY).isAfter(endTime)) {
        throw new PrimeException("Unavailability can not be updated to end in past");
      }
    }

    // These flags record which timestamps changed, so that only the matching events are
    // rescheduled below.
    Boolean startTimeModified = FALSE;
    if (!startTime.equals(leave.getStartTimestamp())) {
      leave.setStartTimestamp(startTime);
      startTimeModified = TRUE;
    }

    Boolean endTimeModified = FALSE;
    if (!endTime.equals(leave.getEndTimestamp())) {
      leave.setEndTimestamp(endTime);
      endTimeModified = TRUE;
    }

    leave.setReason(reason);
    leave.setRemarks(leave.getRemarks() + " | " + remarks);
    leave.setLastUpdatedBy(userIdResponsibleForChange);

    PilotLeave updatedLeave = save(leave);

    // if pilot already on leave, remove activity from DB
    PilotCacheObject pilotCacheObject = pilotPoolCacheService.get(pilotId, true);
    // The cache is read again after save() refreshed it. For a pilot already in LEAVE state on a
    // started leave, an approved leave's activities are deleted right away so the new window takes
    // effect while the leave runs; failures are only logged.
    if (pilotCacheObject.getPilotState().equals(PilotState.LEAVE)
        && leave.getStartTimestamp().isBeforeNow()) {
      try {
        if (updatedLeave.getStatus().equals(APPROVED)) {
          activityDeletionService.deleteActivitiesForLeave(updatedLeave, Constants.SYSTEM_USER);
        }
      } catch (Exception e) {
        log.error("Error while deleting activities for leave", e);
      }
    }

    // recreate the task after leave modification
    if (startTimeModified) {
      // The start event again fires LEAVE_BUFFER_FOR_DUTY_REPORT early, matching addNewLeave.
      createLeaveStartEvent(updatedLeave.getId(), updatedLeave.getPilotId(),
          updatedLeave.getStartTimestamp().minus(LEAVE_BUFFER_FOR_DUTY_REPORT.longValue()));
    }
    if (endTimeModified) {
      createLeaveEndEvent(updatedLeave.getId(), updatedLeave.getPilotId(),
          updatedLeave.getEndTimestamp());
    }
    return Optional.of(updatedLeave);
  }

  /**
   * Soft-deletes by clearing isActive, so the row stays and the IsActiveIsTrue lookups skip it. A
   * null id returns false, a missing or already inactive leave throws, and an approved leave that
   * has started cannot be deleted, while a started pending or rejected one can. Scheduled events
   * are not cancelled; when they fire, the active-only lookup returns null and the handlers
   * return.
   */
  @Override
  public boolean deleteLeave(Long pilotLeaveId) throws PrimeException {
    if (pilotLeaveId == null) {
      return false;
    }
    PilotLeave pl = pilotLeaveRepository.findByIdAndIsActiveIsTrue(pilotLeaveId);
    if (pl == null) {
      throw new PrimeException(
          String.format("Pilot unavailability with Id=%d not found", pilotLeaveId));
    }

    /*
     * approved leave shouldn't be deleted after it is started
     * */
    if (pl.getStartTimestamp().isBefore(DateTime.now()) && pl.getStatus().equals(APPROVED)) {
      throw new PrimeException("Approved Leave started in past, cannot be deleted.");
    }

    if (pl.getIsActive()) {
      pl.setIsActive(false);
      save(pl);
    }
    return true;
  }

  /**
   * Every write in this class goes through here: the repository save is followed by a cache
   * refresh for the pilot, so cached state such as LEAVE reflects the change. Callers use the
   * returned entity rather than the argument.
   */
  private PilotLeave save(PilotLeave pl) {
    PilotLeave leave = pilotLeaveRepository.save(pl);
    pilotPoolCacheService.update(pl.getPilotId());
    return leave;
  }

  /**
   * Inclusive bounds: a leave from 10:00 to 12:00 counts at exactly 10:00 and at 12:00, whereas
   * getOverlappingLeave, with strict bounds, finds it at neither instant.
   */
  @Override
  public boolean isPilotOnLeave(DateTime overlapTime, Long pilotId) {
    List<PilotLeave> pilotLeaves =
        pilotLeaveRepository
            .findByPilotIdAndEndTimestampGreaterThanEqualAndStartTimestampLessThanEqualAndStatusInAndIsActiveIsTrue(
                pilotId, overlapTime, overlapTime, Collections.singletonList(APPROVED));
    if (!CollectionUtils.isEmpty(pilotLeaves)) {
      log.info(
          "Pilot leave overlaps with provided time {} for pilot {} ids:{}",
          overlapTime,
          pilotId,
          pilotLeaves.stream().map(PilotLeave::getId).collect(Collectors.toList()));
      return true;
    }
    return false;
  }

  /**
   * A null status returns leaves of every status; otherwise the enum's toString is passed to the
   * repository as a string.
   */
  @Override
  public List<PilotLeave> pilotLeaveHistoryByStatus(
      List<Long> pilotIds, Long startDate, Long endDate, LeaveStatus leaveStatus) {
    List<PilotLeave> pilotLeaves = null;
    if (leaveStatus != null) {
      pilotLeaves =
          pilotLeaveRepository.findByPilotIdInAndIntervalAndStatus(
              pilotIds, startDate, endDate, leaveStatus.toString());
    } else {
      pilotLeaves = pilotLeaveRepository.findByPilotIdInAndInterval(pilotIds, startDate, endDate);
    }
    return pilotLeaves;
  }

  private List<PilotLeave> pilotLeaveHistoryByStatusInAndTypeOrderById(List<Long> pilotIds,
      Long startDate, List<String> leaveStatus) {
    return pilotLeaveRepository
        .findByPilotIdInAndIntervalAndStatusInOrderByIdAndIsActiveIsTrue(pilotIds, startDate,
            leaveStatus);
  }

  @Override
  public List<PilotLeaveAbsentCountDto> getDailyPilotsOnLeave(
      List<Long> pilotIds, DateTime startTimestamp, DateTime endTimestamp) {
    return pilotLeaveCustomRepository.getDailyPilotsOnLeaveCount(
        pilotIds, startTimestamp, endTimestamp);
  }

  private void updateDailyPilotsOnLeaveMapWithNewApprovedLeave(
      Map<DateTime, Float> dailyPilotsOnLeaveMap, PilotLeave pilotLeave, int pilotListSize) {

    for (DateTime tmpLeaveDate =
                pilotLeave.getStartTimestamp().withTime(0, 0, 0, 0);
        tmpLeaveDate.isBefore(pilotLeave.getEndTimestamp());
        tmpLeaveDate = tmpLeaveDate.plusDays(1)) {
      Float unavailabilityPercent = dailyPilotsOnLeaveMap.get(tmpLeaveDate);
      unavailabilityPercent = unavailabilityPercent + 100f / pilotListSize;
      dailyPilotsOnLeaveMap.put(tmpLeaveDate, unavailabilityPercent);
    }
  }

  /**
   * Returns the first match in repository order, or null when no active approved leave strictly
   * spans the instant.
   */
  @Override
  public PilotLeave getOverlappingLeave(Long pilotId, DateTime overlapOnTime) {
    List<PilotLeave> pilotLeaves =
        pilotLeaveRepository
            .findByPilotIdAndEndTimestampGreaterThanAndStartTimestampLessThanAndStatusInAndIsActiveIsTrue(
                pilotId, overlapOnTime, overlapOnTime, Collections.singletonList(APPROVED));
    if (CollectionUtils.isEmpty(pilotLeaves)) {
      return null;
    }
    return pilotLeaves.get(0);
  }

  /**
   * A null pilotId widens the query to all pilots; both branches return only active APPROVED
   * leaves with strict overlap.
   */
  @Override
  public List<PilotLeave> getOverlappingLeaves(Long pilotId, DateTime startTime, DateTime endTime) {
    List<PilotLeave> overlappingLeaves = new ArrayList<>();
    if (pilotId == null) {
      overlappingLeaves =
          pilotLeaveRepository
              .findByEndTimestampGreaterThanAndStartTimestampLessThanAndStatusAndIsActiveIsTrue(
                  startTime, endTime, APPROVED);
    } else {
      overlappingLeaves =
          pilotLeaveRepository
              .findByPilotIdAndEndTimestampGreaterThanAndStartTimestampLessThanAndStatusInAndIsActiveIsTrue(
                  pilotId, startTime, endTime, Collections.singletonList(APPROVED));
    }
    return overlappingLeaves;
  }

  /**
   * Moves each given leave to start at startTime, keeping its length, or keeping its old end when
   * penalty is NOT_CONFIRMED; a 09:00-13:00 leave with startTime 12:00 becomes 12:00-16:00. ABSENT
   * leaves are processed first, each group in start order, and every leave must have a non-null
   * reason. Each move goes through updateLeaveTime as the system user with past-time checks off,
   * and a PrimeException on one leave is logged without stopping the others.
   */
  @Override
  public void shiftLeavesFromStartTime(
      List<PilotLeave> pilotLeaves,
      DateTime startTime,
      PenaltyType penalty,
      String remarks) {
    List<PilotLeave> leaveWithPenalty =
        pilotLeaves.stream()
            .filter(x -> x.getReason().equals(PilotLeaveReason.ABSENT))
            .collect(Collectors.toList());
    List<PilotLeave> leaveWithoutPenalty =
        pilotLeaves.stream()
            .filter(x -> !x.getReason().equals(PilotLeaveReason.ABSENT))
            .collect(Collectors.toList());
    leaveWithoutPenalty.sort(Comparator.comparing(PilotLeave::getStartTimestamp));
    leaveWithPenalty.sort(Comparator.comparing(PilotLeave::getStartTimestamp));
    leaveWithPenalty.addAll(leaveWithoutPenalty);
    pilotLeaves = leaveWithPenalty;
    DateTime currentStartTime = startTime;
    for (PilotLeave pilotLeave : pilotLeaves) {
      try {
        Duration leaveDuration =
            new Duration(pilotLeave.getStartTimestamp(), pilotLeave.getEndTimestamp());
        DateTime currentEndTime = currentStartTime.plus(leaveDuration);
        if (penalty.equals(PenaltyType.NOT_CONFIRMED)) {
          currentEndTime = pilotLeave.getEndTimestamp();
        }
        updateLeaveTime(
            pilotLeave.getId(),
            pilotLeave.getPilotId(),
            currentStartTime,
            currentEndTime,
            pilotLeave.getReason(),
            remarks,
            Constants.SYSTEM_USER,
            false);
      } catch (PrimeException e) {
        log.error("BREACH LEAVE TIME leave {}", pilotLeaves, e);
      }
    }
  }

  /**
   * Matches one pilot's active leaves with the given status whose start lies between startTime and
   * endTime.
   */
  @Override
  public List<PilotLeave> getLeavesByPilotIdAndStatusAndLeaveTimeBetween(
      Long pilotId, DateTime startTime, DateTime endTime, LeaveStatus status) {
    return pilotLeaveRepository.findByPilotIdInAndStartTimestampBetweenAndIsActiveTrueAndStatus(
        Collections.singletonList(pilotId), startTime, endTime, status);
  }

  @Override
  public List<PilotLeave> getLeavesByPilotIdInAndStatusAndLeaveTimeBetween(
      List<Long> pilotIds, DateTime startTime, DateTime endTime, LeaveStatus status) {
    return pilotLeaveRepository.findByPilotIdInAndStartTimestampBetweenAndIsActiveTrueAndStatus(
        pilotIds, startTime, endTime, status);
  }

  /**
   * Runs under the DUTY_OUT_EVENT lock keyed by the event's pilot id. A missing or inactive leave,
   * or one whose end is not after the execution time, is ignored, and an early firing from the
   * buffered schedule refreshes the cache and reschedules at the real start. At the start, for
   * pilots whose home node is in HUBS_FOR_V2, a pending leave is rejected, an in-progress duty
   * leads only to a notification, and otherwise processLeaveStart runs; other pilots are only
   * logged.
   */
  @Override
  @Locks(@Lock(ns = LockNamespace.DUTY_OUT_EVENT, key = "#{#args[0].pilotId}"))
  public void handleEvent(LeaveStartEvent event) {
    PilotLeave pilotLeave = pilotLeaveRepository.findByIdAndIsActiveIsTrue(event.getLeaveId());
    if (pilotLeave == null || !pilotLeave.getEndTimestamp().isAfter(event.getExecutionTimestamp())) {
      log.info("Leave is null {}", event.getLeaveId());
      return;
    }
    // For a leave starting at 14:00 whose event ran at 14:00 minus the buffer, the cache is
    // refreshed now, and the rescheduled 14:00 event passes this check because equal times are not
    // "before".
    if (event.getExecutionTimestamp().isBefore(pilotLeave.getStartTimestamp())) {
      pilotPoolCacheService.update(pilotLeave.getPilotId());
      createLeaveStartEvent(event.getLeaveId(), event.getPilotId(), pilotLeave.getStartTimestamp());
      return;
    }

    PilotCacheObject pilot = pilotPoolCacheService.get(pilotLeave.getPilotId(), true);
    if (pilot != null && ((List<?>) AllocationEnums.HUBS_FOR_V2.value()).contains(pilot
        .getHomeNode())) {
      if (!pilotLeave.getIsActive()) {
        log.error("Invalid leave start event {}. leave is inactive", event.getLeaveId());
        return;
      }
      // A leave still not approved when it starts is rejected through modifyLeaveStatus, which
      // throws for past starts unless the approver id is 1; any such failure is only logged.
      if (!pilotLeave.getStatus().equals(APPROVED)) {
        log.info("Leave not approved {}", pilotLeave.getId());
        try {
          modifyLeaveStatus(
              pilotLeave.getId(),
              Constants.SYSTEM_USER,
              REJECTED,
              "Past pending leave",
              false);
        } catch (Exception e) {
          log.info("Exception while rejecting leave {}", pilotLeave.getId(), e);
        }
        return;
      }
      // last duty in progress? action not required
      PilotDuty latestDuty = dutyService.getLatestDutyByUserId(pilotLeave.getPilotId());
      // While the latest duty is in progress, the leave does not act on duties; the pilot gets a
      // PILOT_LEAVE_SHIFT_ON_DUTY notification unless the cached state is already LEAVE.
      if (latestDuty != null && latestDuty.getDutyState().equals(PilotDutyState.IN_PROGRESS)) {
        log.info("In progress duty {} leave: {}", latestDuty.getId(), pilotLeave.getId());
        if (!pilot.getPilotState().equals(PilotState.LEAVE)) {
          NotificationDetailsDto notificationDetailsDto = new NotificationDetailsDto(
              pilotLeave);
          asyncLazyService.sendScheduledNotifications(
              pilotLeave.getPilotId(),
              notificationDetailsDto,
              PilotAppNotificationType.PILOT_LEAVE_SHIFT_ON_DUTY);
        }
        return;
      }

      processLeaveStart(pilotLeave.getPilotId(), latestDuty, pilotLeave);
      return;
    }
    log.info("Event expired {}", event);
  }

  /**
   * Deletes a still-planned latest duty, then fills the gap between the pilot's previous approved
   * leave and this one with an auto-approved SYSTEM leave, provided no duty has a reporting time
   * between the previous leave's start and this leave's end. A previous leave ending 08:00, this
   * one starting 14:00 and no duties give a new PLANNED_LEAVE from 08:00 to 14:00. Back-to-back
   * leaves, no previous leave or a creation failure leave things as they are.
   */
  private void processLeaveStart(Long pilotId, PilotDuty latestDuty, PilotLeave pilotLeave) {
    // The cache is refreshed before duties change, so it reflects the leave now under way.
    pilotPoolCacheService.update(pilotId);
    if (latestDuty != null && latestDuty.getDutyState().equals(PilotDutyState.PLANNED)) {
      dutyService.deletePilotDuty(latestDuty, true, DutyDeletionReason.LEAVE_START);
    }

    if (latestDuty != null && latestDuty.getDutyState().equals(PilotDutyState.IN_PROGRESS)) {
      log.info("Duty {} in progress. ref leaveId {}", latestDuty.getId(), pilotLeave.getId());
      return;
    }

    // action required only if last leave end is not same as current leave start
    PilotLeave lastCompletedLeave = pilotLeaveRepository
        .findTopByPilotIdAndEndTimestampLessThanEqualAndStatusAndIsActiveIsTrueOrderByEndTimestampDesc(
            pilotId, pilotLeave.getStartTimestamp(), APPROVED);
    if (lastCompletedLeave == null
        || lastCompletedLeave.getEndTimestamp().equals(pilotLeave.getStartTimestamp())) {
      return;
    }

    // check if previous duty is sent between two leaves
    List<PilotDuty> dutiesSentBetween = dutyService.findDutiesWithReportingTimeBetween(
        lastCompletedLeave.getPilotId(),
        lastCompletedLeave.getStartTimestamp(),
        pilotLeave.getEndTimestamp());

    if (!CollectionUtils.isEmpty(dutiesSentBetween)) {
      log.info("Duties exists b/w 2 leaves. ref leaveId {}", pilotLeave.getId());
      return;
    }

    // if last completed leave ends before current leave, add a leave in between
    try {
      // As the system user, addNewLeave skips the threshold check, and the new window ends exactly
      // at this leave's start, which strict overlap does not count as a collision.
      Optional<PilotLeave> newLeave = addNewLeave(pilotLeave.getPilotId(),
          lastCompletedLeave.getEndTimestamp(), pilotLeave.getStartTimestamp(),
          PilotLeaveReason.PLANNED_LEAVE, "No duty between two leaves", true, Constants.SYSTEM_USER,
          LeaveType.SYSTEM);
      newLeave.ifPresent(leave ->
          log.info("Created new leave for pilot id {} with id {}", leave.getPilotId(),
              leave.getId()));
    } catch (Exception e) {
      log.error("Exception while creating leave for pilot id {}",
          pilotLeave.getPilotId(), e);
    }
  }

  /**
   * Only refreshes the cache for a pilot whose home node is in HUBS_FOR_V2, who is still in LEAVE
   * state and whose leave is active; in every other case the event is only logged.
   */
  @Override
  public void handleEvent(LeaveEndEvent event) {
    PilotLeave pilotLeave = pilotLeaveRepository.findByIdAndIsActiveIsTrue(event.getLeaveId());
    if (pilotLeave == null) {
      log.info("Leave end event expired, leave is empty {}", event.getLeaveId());
      return;
    }
    PilotCacheObject pilot = pilotPoolCacheService.get(pilotLeave.getPilotId(), true);
    if (pilot != null && ((List<?>) AllocationEnums.HUBS_FOR_V2.value()).contains(pilot
        .getHomeNode())) {
      if (pilot.getPilotState().equals(PilotState.LEAVE) && pilotLeave.getIsActive()) {
        pilotPoolCacheService.update(pilotLeave.getPilotId());
        return;
      }
    }
    log.info("Leave end event expired {}", event.getLeaveId());
  }

  /**
   * Builds the event and hands it to the CommandExecutor scheduled at executionTimestamp; a
   * SchedulerException is logged and not rethrown, so callers carry on with the leave saved but
   * without this event.
   */
  @Override
  public void createLeaveStartEvent(Long leaveId, Long pilotId, DateTime executionTimestamp) {
    LeaveStartEvent event = LeaveStartEvent.builder()
        .leaveId(leaveId)
        .pilotId(pilotId)
        .build();
    event.setScheduledTimestamp(executionTimestamp);
    try {
      commandExecutor.command(event, true);
    } catch (SchedulerException ex) {
      log.warn("Failed to schedule {} event {}", event.getClass(), event, ex);
    }
  }

  /**
   * Schedules the end event in the same way as createLeaveStartEvent, with the same logged-only
   * handling of scheduler failures.
   */
  @Override
  public void createLeaveEndEvent(Long leaveId, Long pilotId, DateTime executionTimestamp) {
    LeaveEndEvent event = LeaveEndEvent.builder()
        .leaveId(leaveId)
        .pilotId(pilotId)
        .build();
    event.setScheduledTimestamp(executionTimestamp);
    try {
      commandExecutor.command(event, true);
    } catch (SchedulerException ex) {
      log.warn("Failed to schedule {} event {}", event.getClass(), event, ex);
    }
  }

  /**
   * Returns the active APPROVED leave with the latest end at or before executionTimestamp, or
   * null.
   */
  @Override
  public PilotLeave getLastCompletedLeave(Long pilotId, DateTime executionTimestamp) {
    return pilotLeaveRepository
        .findTopByPilotIdAndEndTimestampLessThanEqualAndStatusAndIsActiveIsTrueOrderByEndTimestampDesc(
            pilotId, executionTimestamp, APPROVED);
  }

  /**
   * Empty or null ids return an empty map without a query. The repository takes milliseconds and
   * the status name; if it yields several rows for a pilot, toMap keeps the first in its order
   * instead of throwing on the duplicate key.
   */
  @Override
  public Map<Long, PilotLeave> getLastCompletedLeaveMap(List<Long> pilotIds,
      DateTime executionTimestamp) {
    if (CollectionUtils.isEmpty(pilotIds)) {
      return new HashMap<>();
    }

    return pilotLeaveRepository
        .findTopByPilotIdInAndEndTimestampLessThanEqualAndStatusAndIsActiveIsTrueOrderByEndTimestampDesc(
            pilotIds, executionTimestamp.getMillis(), APPROVED.name())
        .stream().collect(Collectors.toMap(PilotLeave::getPilotId, x -> x, (l1, l2) -> l1));
  }

  /**
   *  return the max number of leaves allowed between start and end time of the leave for a pilot
   */
  @Override
  public int getAllowedLeaves(DateTime startTime, DateTime endTime, NodeDto nodeDto) {
    // Hubs listed in LEAVE_UNAVAILABILITY_HUBS get a fixed configured count. Elsewhere the count
    // steps with TimeUtilsPrime.getDays: up to 4 days gives 0, 5-7 gives 1, 8-15 gives 2, 16-21
    // gives 3 and more gives 4, so 10 days yields 2.
    if (LeaveConstants.LEAVE_UNAVAILABILITY_HUBS.<HashSet<Long>>value()
        .contains(nodeDto.getNodeId())) {
      return LeaveConstants.LEAVE_UNAVAILABILITY_MAX_DAYS_ALLOWED.integerValue();
    }
    int days = TimeUtilsPrime.getDays(startTime, endTime);
    if (days <= 4) {
      return 0;
    }
    if (days <= 7) {
      return 1;
    }
    if (days <= 15) {
      return 2;
    }
    if (days <= 21) {
      return 3;
    }
    return 4;
  }

  /**
   * Builds an unsaved threshold for the hub from the PSE and CLM unavailability-percentage
   * properties, with 20 passed as the default for each.
   */
  @Override
  public HubwiseLeaveThreshold getDefaultHubwiseLeaveThreshold(Long hubId) {
    HubwiseLeaveThreshold threshold = new HubwiseLeaveThreshold();
    threshold.setHubId(hubId);
    threshold.setPseThresholdPercent(
        primePropertyService.getInteger(PrimePropertyName.PSE_MAX_UNAVAILABILITY_PERCENT, 20));
    threshold.setClmThresholdPercent(
        primePropertyService.getInteger(PrimePropertyName.CLM_MAX_UNAVAILABILITY_PERCENT, 20));
    return threshold;
  }

  /**
   * Keeps only active APPROVED leaves starting at or after timestamp, so leaves already running at
   * timestamp are excluded.
   */
  @Override
  public List<PilotLeave> getAllApprovedPilotLeavesForPilotIdsInAfter(List<Long> pilotIds,
      DateTime timestamp) {
    return pilotLeaveRepository.findByPilotIdInAndStartTimestampGreaterThanEqualAndStatusInAndIsActiveTrue(
        pilotIds, timestamp, Collections.singletonList(APPROVED));
  }

  /**
   * Emits one stat per pilot, reason and leave type combination, summing each group's approved
   * leave time clipped to the window and divided by MILLIS_IN_HOUR_DOUBLE. Leaves of pilots
   * missing from the user map are dropped, since the stat needs the user's current location.
   */
  @Override
  public List<LeavePrometheusStat> getPrometheusStats(DateTime startTime, DateTime endTime) {
    List<PilotLeave> approvedLeaves = getOverlappingLeaves(null, startTime, endTime);
    Map<Long, User> userMap = userService.getUserMap(
        approvedLeaves.stream()
            .map(PilotLeave::getPilotId)
            .distinct()
            .collect(Collectors.toList()));
    List<LeavePrometheusStat> statList = new ArrayList<>();
    // Reason and type are wrapped in Optional because Collectors.groupingBy throws on a null key;
    // an absent value becomes an empty string in the stat.
    approvedLeaves.stream()
        .filter(x -> userMap.containsKey(x.getPilotId()))
        .collect(
            Collectors.groupingBy(
                PilotLeave::getPilotId,
                Collectors.groupingBy(
                    x -> Optional.ofNullable(x.getReason()),
                    Collectors.groupingBy(x -> Optional.ofNullable(x.getLeaveType())))))
        .forEach(
            (pilotId, reasonToTypeToLeavesMap) -> {
              reasonToTypeToLeavesMap.forEach(
                  (reason, typeToLeavesMap) -> {
                    typeToLeavesMap.forEach(
                        (type, leaves) -> {
                          LeavePrometheusStat stat =
                              LeavePrometheusStat.builder()
                                  .hours(
                                      leaves.stream()
                                              .collect(
                                                  Collectors.summingDouble(
                                                      x ->
                                                          getOverlappingLeaveTimeBetween(
                                                                  x, startTime, endTime)
                                                              / Constants.MILLIS_IN_HOUR_DOUBLE))
                                          .doubleValue())
                                  .pilotId(pilotId.toString())
                                  .windowStartTimestamp(String.valueOf(startTime.getMillis()))
                                  .node(userMap.get(pilotId).getCurrentLocation())
                                  .leaveReason(reason.isPresent() ? reason.get().name() : "")
                                  .leaveType(type.isPresent() ? type.get().name() : "")
                                  .build();
                          statList.add(stat);
                        });
                  });
            });
    return statList;
  }

  /**
   * Measures leave in the slot of LEAVE_SLOT_HOURS hours that ends at the next slot start:
   * approved leave time of the hub's active REGULAR and RELAY pilots, clipped to the slot,
   * excluding SYSTEM leaves and pilots returned with an IN_PROGRESS duty. Hours are truncated to
   * whole hours, and absentPilot is their integer quotient by the slot length, so 8-hour slots
   * with 20 leave hours give 2.
   */
  @Override
  public Map<String, Integer> getPilotsOnLeaveStats(Hub hub) {
    DateTime endTime = leaveValidationService.getNextSlotStartTimestamp(0);
    DateTime startTime = endTime.minusHours(LeaveConstants.LEAVE_SLOT_HOURS.integerValue());
    List<Long> activePilotIds = erpService.getPilots(Arrays.asList(OnBoardingType.REGULAR, OnBoardingType.RELAY),
        hub.getNodeDto().getDisplayName());
    int totalActivePilotsCount = activePilotIds.size();
    List<PilotLeave> leaves = pilotLeaveRepository.findByPilotIdInAndEndTimestampGreaterThanAndStartTimestampLessThanAndStatusAndIsActiveIsTrue(
        activePilotIds, startTime, endTime, APPROVED);
    List<Long> pilotIds = leaves.stream().map(PilotLeave::getPilotId).distinct().collect(Collectors.toList());
    List<PilotDuty> duty = dutyService.getLatestDutyForPilotIdsAndDutyStates(pilotIds, Collections.singletonList(PilotDutyState.IN_PROGRESS));
    Set<Long> pilotsOnDuty = duty.stream().map(PilotDuty::getPilotId).collect(Collectors.toSet());
    // Milliseconds are summed as a long before the single integer division, so hour fractions are
    // dropped once, on the total rather than per leave.
    int leaveHours = (int) (leaves.stream()
        .filter(l -> !pilotsOnDuty.contains(l.getPilotId()) && !LeaveType.SYSTEM.equals(l.getLeaveType()))
        .map(l -> getOverlappingLeaveTimeBetween(l, startTime, endTime))
        .mapToLong(Long::longValue)
        .sum() / Constants.MILLIS_IN_HOUR);
    // Double-brace initialisation creates an anonymous HashMap subclass holding the four values.
    return new HashMap<String, Integer>() {
      {
        put("totalPilots", totalActivePilotsCount);
        put("absentPilot", leaveHours / LeaveConstants.LEAVE_SLOT_HOURS.integerValue());
        put("leaveHours", leaveHours);
        put("leaveSlotHours", LeaveConstants.LEAVE_SLOT_HOURS.integerValue());
      }
    };
  }

  /**
   * Creates auto-approved SYSTEM PLANNED_LEAVE leaves for the gaps that getDNGIntervals computes
   * from the pilot's approved leaves overlapping the window, sorted by start. Nothing is created
   * when no approved leave overlaps. A failure on one interval is logged and the rest are still
   * tried, and only leaves actually created are returned.
   */
  @Override
  public List<PilotLeave> createDNGLeaves(Long pilotId, DateTime startTimestamp,
      DateTime endTimestamp) {
    log.info("Generating DNG leaves for pilotId {} start {} end {}", pilotId,
        startTimestamp.getMillis(), endTimestamp.getMillis());
    List<PilotLeave> overlappingLeaves = getOverlappingLeaves(pilotId, startTimestamp, endTimestamp)
        .stream()
        .sorted(Comparator.comparing(PilotLeave::getStartTimestamp))
        .collect(Collectors.toList());
    List<PilotLeave> createdLeaves = new ArrayList<>();
    if (!CollectionUtils.isEmpty(overlappingLeaves)) {
      List<Pair<DateTime, DateTime>> newLeaveIntervals = getDNGIntervals(endTimestamp,
          overlappingLeaves);
      for (Pair<DateTime, DateTime> interval : newLeaveIntervals) {
        try {
          Optional<PilotLeave> leave = addNewLeave(pilotId, interval.getKey(),
              interval.getValue(), PilotLeaveReason.PLANNED_LEAVE,
              "Duty not given", true, SYSTEM_USER,
              LeaveType.SYSTEM);
          leave.ifPresent(createdLeaves::add);
        } catch (Exception e) {
          log.error("Failed to add new leave for {} from {} to {}", pilotId, interval.getKey(),
              interval.getValue(), e);
        }
      }
    }
    return createdLeaves;
  }

  /**
   * Expects a non-empty list sorted by start. The window runs from the first leave's end to
   * endTimestamp; each later leave whose start is before its end becomes a blocked range beginning
   * LEAVE_BUFFER_FOR_DUTY_REPORT earlier, and the result of CommonUtils.subtract on the window and
   * blocked ranges is returned. With a first leave ending 10:00, endTimestamp 20:00, a second
   * leave 15:00-16:00 and a one-hour buffer, the inputs are 10:00-20:00 and 14:00-16:00; a first
   * leave ending after endTimestamp returns an empty list.
   */
  List<Pair<DateTime, DateTime>> getDNGIntervals(DateTime endTimestamp,
      List<PilotLeave> overlappingLeaves) {
    // init first interval with first overlapping leave end time to DNG end timestamp
    List<Pair<DateTime, DateTime>> newLeaveIntervals = new ArrayList<>();
    DateTime startTimestamp = overlappingLeaves.get(0).getEndTimestamp();
    if (startTimestamp.isAfter(endTimestamp)) {
      log.error("first leave completed after DNG period. leaveId {}",
          overlappingLeaves.get(0).getId());
      return newLeaveIntervals;
    }

    List<Pair<DateTime, DateTime>> from = Collections
        .singletonList(Pair.of(startTimestamp, endTimestamp));
    List<Pair<DateTime, DateTime>> to = new ArrayList<>();
    for (int i = 1; i < overlappingLeaves.size(); i++) {
      PilotLeave leave = overlappingLeaves.get(i);
      if (leave.getStartTimestamp().isBefore(leave.getEndTimestamp())) {
        to.add(Pair.of(leave.getStartTimestamp()
            .minus(LEAVE_BUFFER_FOR_DUTY_REPORT.longValue()), leave.getEndTimestamp()));
      }
    }
    newLeaveIntervals = CommonUtils.subtract(from, to);
    return newLeaveIntervals;
  }

  /**
   * Returns the leave's overlap with the window in milliseconds by clipping the start up and the
   * end down; a leave from 09:00 to 11:00 in a 10:00-12:00 window gives one hour. Both callers
   * pass leaves already found overlapping the same window.
   */
  private Long getOverlappingLeaveTimeBetween(PilotLeave x, DateTime startTime,
      DateTime endTime) {
    DateTime start = x.getStartTimestamp().isAfter(startTime) ? x.getStartTimestamp() : startTime;
    DateTime end = x.getEndTimestamp().isAfter(endTime) ? endTime : x.getEndTimestamp();
    return end.getMillis() - start.getMillis();
  }

  /**
   * Overlapped leaves ending at or before the sick leave's end are soft-deleted; those ending
   * later keep their end but now start at the sick leave's end, so a 06:00-18:00 leave against a
   * sick leave ending 12:00 becomes 12:00-18:00. deleteLeave throws an unchecked PrimeException
   * for an approved leave already started, and that propagates out of addNewLeave because it is
   * not caught here, whereas updateLeaveTime failures are logged per leave.
   */
  private void adjustOverlappingLeavesForForcedSickLeave(
      List<PilotLeave> overlappingLeaves, DateTime sickLeaveEndTime) {
    List<PilotLeave> leavesToRemove = overlappingLeaves.stream()
        .filter(l -> l.getEndTimestamp().isEqual(sickLeaveEndTime) || l.getEndTimestamp().isBefore(sickLeaveEndTime))
        .collect(Collectors.toList());
    log.info("Forced Sick Leaves action: leavesToRemove: {}", leavesToRemove.size());
    leavesToRemove.forEach(l -> deleteLeave(l.getId()));
    List<PilotLeave> leavesToContinue = overlappingLeaves.stream()
        .filter(l -> l.getEndTimestamp().isAfter(sickLeaveEndTime))
        .collect(Collectors.toList());
    log.info("Forced Sick Leaves action: leavesToContinue: {}", leavesToContinue.size());
    for (PilotLeave pilotLeave : leavesToContinue) {
      try {
        updateLeaveTime(
            pilotLeave.getId(),
            pilotLeave.getPilotId(),
            sickLeaveEndTime,
            pilotLeave.getEndTimestamp(),
            pilotLeave.getReason(),
            "Duration reduced due to addition of Forced Sick Leave",
            Constants.SYSTEM_USER,
            false);
      } catch (PrimeException e) {
        log.error("BREACH LEAVE TIME leave {}", leavesToContinue, e);
      }
    }
  }
}
