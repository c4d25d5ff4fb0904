package com.dortavik.prime.tracking.pilot.common.service.impl;

import static com.dortavik.prime.tracking.pilot.common.enums.LeaveStatus.APPROVED;
import static com.dortavik.prime.tracking.pilot.common.service.v2.allocation.enums.AllocationEnums.LEAVE_BUFFER_FOR_DUTY_REPORT;
import static com.dortavik.prime.tracking.pilot.common.service.v2.allocation.enums.AllocationEnums.NOT_CONFIRMED_NAT_SHIFT;
import static com.dortavik.prime.tracking.pilot.common.util.Constants.SYSTEM_USER;

import com.dortavik.prime.tracking.pilot.common.enums.LeaveType;
import com.dortavik.prime.tracking.pilot.common.enums.PenaltyType;
import com.dortavik.prime.tracking.pilot.common.enums.PilotLeaveReason;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.leave.PilotLeave;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.LeaveService;
import com.dortavik.prime.tracking.pilot.common.service.PilotRestService;
import com.dortavik.prime.tracking.pilot.common.service.PilotTrackingLeaveService;

import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Moves a pilot's approved leaves when duty events happen: a duty out (leaves pushed past the
 * rest, or leave instead of rest after an away duty out), a report during leave (the leave ends
 * at the report) and penalties (the coming leave is preponed, the running one extended).
 */
@Service
public class PilotTrackingLeaveServiceImpl implements PilotTrackingLeaveService {

  private static final Logger log = LoggerFactory.getLogger(PilotTrackingLeaveServiceImpl.class);

  @Autowired private LeaveService leaveService;

  @Lazy @Autowired private DutyService dutyService;

  @Lazy @Autowired private ActivityService activityService;

  @Lazy @Autowired private PilotRestService pilotRestService;

  /**
   * The pilot gets leave instead of rest: an approved SYSTEM leave from the duty's completion to
   * the time the rest would have ended. Nothing is added when an approved leave already runs at
   * the completion time, so a second call for the same duty adds nothing.
   */
  @Override
  public void applyLeaveWhenDutyOutMarkedFromAwayPS(PilotDuty pilotDuty) {
    DateTime completion = pilotDuty.getActualCompletionTimestamp();
    if (null == completion
        || null != leaveService.getOverlappingLeave(pilotDuty.getPilotId(), completion.plusMillis(1))) {
      return;
    }
    List<PilotActivity> activities = activityService.getPilotActivitiesByDuty(pilotDuty.getId());
    DateTime leaveEnd = pilotRestService.getNextAvailabilityTimeAfterDuty(pilotDuty, activities);
    if (null == leaveEnd || !leaveEnd.isAfter(completion)) {
      return;
    }
    try {
      leaveService.addNewLeave(pilotDuty.getPilotId(), completion, leaveEnd,
          PilotLeaveReason.UNPLANNED_LEAVE, "Duty out marked away from home", true, SYSTEM_USER,
          LeaveType.SYSTEM);
    } catch (Exception e) {
      log.error("Failed to apply leave for away duty out, dutyId {}", pilotDuty.getId(), e);
    }
  }

  /**
   * Approved leaves that overlap the duty or the rest after it are moved to begin where the pilot
   * is free again: after the rest when giveRest is true, else at the duty's completion.
   */
  @Override
  public void shiftLeavesOnDutyOut(PilotDuty pilotDuty, List<PilotActivity> activities,
      Boolean giveRest) {
    DateTime completion = pilotDuty.getActualCompletionTimestamp();
    if (null == completion) {
      return;
    }
    DateTime freeFrom = completion;
    if (Boolean.TRUE.equals(giveRest) && !CollectionUtils.isEmpty(activities)) {
      DateTime nat = pilotRestService.getNextAvailabilityTimeAfterDuty(pilotDuty, activities);
      if (null != nat && nat.isAfter(completion)) {
        freeFrom = nat;
      }
    }
    DateTime dutyStart = null != pilotDuty.getActualReportTimestamp()
        ? pilotDuty.getActualReportTimestamp() : completion;
    List<PilotLeave> leaves =
        leaveService.getOverlappingLeaves(pilotDuty.getPilotId(), dutyStart, freeFrom);
    // A leave that starts at or after freeFrom needs no move; the list only holds leaves starting
    // before freeFrom because the query is strict on both bounds.
    if (!CollectionUtils.isEmpty(leaves)) {
      log.info("Shifting {} leaves of pilot {} to {} on duty out {}", leaves.size(),
          pilotDuty.getPilotId(), freeFrom, pilotDuty.getId());
      leaveService.shiftLeavesFromStartTime(leaves, freeFrom, PenaltyType.NO_PENALTY,
          "Shifted on duty out");
    }
  }

  /**
   * The pilot reported, so an approved leave running at the report time ends there.
   */
  @Override
  public void updateOverlappingPilotLeaveOnPilotReport(Long pilotId, DateTime reportTimestamp) {
    PilotLeave leave = leaveService.getOverlappingLeave(pilotId, reportTimestamp);
    if (null == leave) {
      return;
    }
    try {
      leaveService.updateLeaveTime(leave.getId(), pilotId, leave.getStartTimestamp(),
          reportTimestamp, leave.getReason(), "Ended on pilot report", SYSTEM_USER, false);
    } catch (PrimeException e) {
      log.error("Failed to end leave {} on report of pilot {}", leave.getId(), pilotId, e);
    }
  }

  /**
   * The duty-not-given period runs from the end of the pilot's previous reported duty to
   * endTimestamp; LeaveService fills its gaps around approved leaves.
   */
  @Override
  public void createDNGLeaves(Long pilotId, DateTime endTimestamp) {
    PilotDuty previousDuty = dutyService.getPreviousReportedDuty(pilotId, endTimestamp);
    if (null == previousDuty || null == previousDuty.getActualCompletionTimestamp()
        || !previousDuty.getActualCompletionTimestamp().isBefore(endTimestamp)) {
      return;
    }
    leaveService.createDNGLeaves(pilotId, previousDuty.getActualCompletionTimestamp(),
        endTimestamp);
  }

  /**
   * Approved leaves starting within LEAVE_BUFFER_FOR_DUTY_REPORT from now are moved to start now;
   * with NOT_CONFIRMED each keeps its end, so it grows earlier.
   */
  @Override
  public void preponeLeaveOnPenalty(PilotDuty pilotDuty, PenaltyType penaltyType) {
    DateTime now = DateTime.now();
    List<PilotLeave> leaves = leaveService.getLeavesByPilotIdAndStatusAndLeaveTimeBetween(
        pilotDuty.getPilotId(), now, now.plus(LEAVE_BUFFER_FOR_DUTY_REPORT.longValue()), APPROVED);
    if (!CollectionUtils.isEmpty(leaves)) {
      leaveService.shiftLeavesFromStartTime(leaves, now, penaltyType,
          "Preponed on penalty " + penaltyType + " for duty " + pilotDuty.getId());
    }
  }

  /**
   * The approved leave running now is extended by NOT_CONFIRMED_NAT_SHIFT.
   */
  @Override
  public void extendLeaveOnPenalty(PilotDuty pilotDuty) {
    Long pilotId = pilotDuty.getPilotId();
    PilotLeave leave = leaveService.getOverlappingLeave(pilotId, DateTime.now());
    if (null == leave) {
      return;
    }
    try {
      leaveService.updateLeaveTime(leave.getId(), pilotId, leave.getStartTimestamp(),
          leave.getEndTimestamp().plus(NOT_CONFIRMED_NAT_SHIFT.longValue()), leave.getReason(),
          "Extended on penalty for duty " + pilotDuty.getId(), SYSTEM_USER, false);
    } catch (PrimeException e) {
      log.error("Failed to extend leave {} of pilot {}", leave.getId(), pilotId, e);
    }
  }
}
