/*
 * Checks pilot leave requests before they are created, changed, withdrawn or marked absent, and
 * checks the times of system leaves and approval-engine inputs; each public check throws on
 * failure instead of returning a result, except validateSystemLeaveTimes, which returns a boolean.
 * Most checks run as Validator chains with one predicate and message per rule, reading the current
 * time once per call so every rule in a call compares against the same instant. Leave and duty
 * state come from LeaveService and DutyService, and PilotAppLeaveService supplies the window used
 * for the unavailability total. Slot alignment works in IST: getNextSlotStartTimestamp is the
 * earliest start that validateLeaveTimes accepts, and it is pushed one slot later for requests
 * coming from the pilot app.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.constants.ChronosConstants;
import com.dortavik.prime.tracking.pilot.common.context.UserContext;
import com.dortavik.prime.tracking.pilot.common.dto.PilotLeavesDto2;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppLeaveDTO;
import com.dortavik.prime.tracking.pilot.common.enums.HistoryTriggerSource;
import com.dortavik.prime.tracking.pilot.common.enums.LeaveConstants;
import com.dortavik.prime.tracking.pilot.common.enums.LeaveStatus;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.leave.PilotLeave;
import com.dortavik.prime.tracking.pilot.common.pojo.Unavailability.UnavailabilityApprovalEngineObject;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.LeaveService;
import com.dortavik.prime.tracking.pilot.common.service.LeaveValidationService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppLeaveService;
import com.dortavik.prime.tracking.pilot.common.util.Constants;
import com.dortavik.prime.tracking.pilot.common.util.Pair;
import com.dortavik.prime.tracking.pilot.common.util.Validator;

import java.util.HashSet;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class LeaveValidationServiceImpl implements LeaveValidationService {

    /**
     * Loads the leave being withdrawn or marked absent, and also supplies the other leaves
     * overlapping the unavailability window.
     */
    @Autowired
    private LeaveService leaveService;

    /**
     * Supplies the pilot's latest duty for withdrawal and the planned duties near a leave start
     * for the overlap check.
     */
    @Autowired
    private DutyService dutyService;

    @Autowired
    private PilotAppLeaveService pilotAppLeaveService;

    /**
     * The new leave must start strictly after now and strictly before now plus DAY_IN_MONTH days,
     * and no confirmed planned duty may report close to its start.
     */
    @Override
    public void validateLeaveCreationFromPilotApp(User user, PilotAppLeaveDTO pilotAppLeaveDto) {
        DateTime referenceTime = DateTime.now();
        Validator.of(pilotAppLeaveDto, true)
                .validate(Function.identity(), (PilotAppLeaveDTO p) ->
                        p.getStartTime().isBefore(referenceTime.plusDays(Constants.DAY_IN_MONTH.intValue())) &&
                        p.getStartTime().isAfter(referenceTime),
                        "Please apply leave starting in the next " + Constants.DAY_IN_MONTH + " days")
                .validate(Function.identity(), (PilotAppLeaveDTO p) ->
                        !leaveOverlapsWithConfirmedDuty(user.getId(), p.getStartTime()),
                        "Your confirmed duty overlaps with the applied leave. Contact PSE/CLM.")
                .get();
    }

    /**
     * Only approved leaves face the withdraw-window and active-duty rules; a pending or rejected
     * leave needs just a future start and the same owner.
     */
    @Override
    public void validateLeaveDeletionFromPilotApp(Long userId, Long pilotLeaveId) {
        // The leave and the latest duty are fetched before any rule runs, so both lookups happen
        // even when an early rule fails.
        PilotLeave pilotLeave = leaveService.getPilotLeave(pilotLeaveId);
        PilotDuty latestDuty = dutyService.getLatestDutyByUserId(userId);
        DateTime referenceTime = DateTime.now();

        Validator.of(pilotLeave, true)
                .validate(Function.identity(),
                        (PilotLeave p) ->
                                p.getStartTimestamp().isAfter(referenceTime), "Leave start time is before current time")
                .validate(Function.identity(),
                        (PilotLeave p) ->
                                !p.getStatus().equals(LeaveStatus.APPROVED)
                                        || p.getStartTimestamp().isAfter(referenceTime.plus(LeaveConstants.LEAVE_WITHDRAW_WINDOW_IN_MILLIS.longValue())),
                        "Leave start time is not within modification window")
                .validate(Function.identity(),
                        (PilotLeave p) ->
                                !p.getStatus().equals(LeaveStatus.APPROVED)
                                        || latestDuty == null || latestDuty.getDutyState().equals(PilotDutyState.COMPLETED),
                        "Cannot delete leave, latest duty is active.")
                .validate(Function.identity(),
                        (PilotLeave p) ->
                                p.getPilotId().equals(userId),
                        "User not authorized to modify this leave")
                .get();
    }

    /**
     * Runs in two stages: the stored leave must be PENDING and owned by the caller, then the
     * edited request must pass the same start-window and duty-overlap rules as a new leave.
     */
    @Override
    public void validateLeaveUpdateFromPilotApp(User user, PilotLeave pilotOriginalLeave, PilotAppLeaveDTO pilotAppLeaveDTO) {
        DateTime referenceTime = DateTime.now();
        // Checked up front because both stages call user.getId() inside their predicates.
        if (user == null) {
            throw new IllegalArgumentException("No user information");
        }


        Validator.of(pilotOriginalLeave, true)
                .validate(Function.identity(),
                        (PilotLeave p) ->
                                LeaveStatus.PENDING.equals(p.getStatus()),
                                "APPROVED / REJECTED leaves can not be modified")
                .validate(Function.identity(),
                        (PilotLeave p) ->
                                p.getPilotId().equals(user.getId()),
                                "leaves can not be modified for different user")
                .get();

        Validator.of(pilotAppLeaveDTO, true)
                .validate(Function.identity(), (PilotAppLeaveDTO p) ->
                                p.getStartTime().isBefore(referenceTime.plusDays(Constants.DAY_IN_MONTH.intValue())) &&
                                        p.getStartTime().isAfter(referenceTime),
                        "Please apply leave starting in the next " + Constants.DAY_IN_MONTH + " days")
                .validate(Function.identity(), (PilotAppLeaveDTO p) ->
                                !leaveOverlapsWithConfirmedDuty(user.getId(), p.getStartTime()),
                        "Your confirmed duty overlaps with the new modified leave. Contact PSE/CLM.")
                .get();
    }


    /**
     * Looks for PLANNED duties whose reporting time lies within
     * LEAVE_AFTER_ACCEPTED_DUTY_REPORTING_TIME hours on either side of the leave start, and
     * reports an overlap only when at least one of them is confirmed; unconfirmed planned duties
     * never block a leave.
     */
    private Boolean leaveOverlapsWithConfirmedDuty(Long pilotId, DateTime startTime) {
        List<PilotDuty> dutyList = dutyService.getDutiesWithReportingTimeBetweenAndPilotIdAndPilotDutyState(
                startTime.minusHours(LeaveConstants.LEAVE_AFTER_ACCEPTED_DUTY_REPORTING_TIME.integerValue()),
                startTime.plusHours(LeaveConstants.LEAVE_AFTER_ACCEPTED_DUTY_REPORTING_TIME.integerValue()),
                pilotId,
                PilotDutyState.PLANNED
        );

        if (CollectionUtils.isEmpty(dutyList)) {
            return Boolean.FALSE;
        }

        List<PilotDuty> acceptedDutyList = dutyList.stream()
                .filter(PilotDuty::getIsConfirmed)
                .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(acceptedDutyList)) {
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }

    /**
     * Walks forward from IST midnight in steps of LEAVE_SLOT_HOURS to the first slot boundary
     * strictly after now, then adds skipCount more slots. If the slot were 12 hours, at 09:30 the
     * loop stops at 12:00 and skipCount 1 gives 00:00 the next day; at exactly 12:00 the strict
     * isAfter moves on to the next boundary, 00:00 the next day, and skipCount 1 then gives 12:00
     * the next day. A skipCount of zero or below returns the first boundary.
     */
    @Override
    public DateTime getNextSlotStartTimestamp(int skipCount) {

        Integer slotLength = LeaveConstants.LEAVE_SLOT_HOURS.integerValue();
        DateTime now = DateTime.now().withZone(ChronosConstants.IST);
        DateTime current = now.withTimeAtStartOfDay();

        while(current.isAfter(now) == false) {

            current = current.plusHours(slotLength);
        }

        if(skipCount > 0) return current.plusHours(slotLength * skipCount);

        return current;
    }

    /**
     * Only presence and order are checked here; unlike validateLeaveTimes, slot alignment and
     * duration limits are not applied.
     */
    @Override
    public boolean validateSystemLeaveTimes(DateTime startTime, DateTime endTime) {
        return  null != startTime && null != endTime
                && startTime.isBefore(endTime);
    }

    /**
     * Start and end must fall on hour 0 or 12 in IST with zero minutes, seconds and millis, and
     * the start may not precede the next slot. The duration must be at least
     * LEAVE_MIN_HOURS_ALLOWED and a whole multiple of LEAVE_SLOT_HOURS. The maximum applies only
     * when the trigger source is PILOT_APP.
     */
    @Override
    public void validateLeaveTimes(NodeDto nodeDto, DateTime startTime, DateTime endTime) {
        if(startTime == null || endTime == null) throw new IllegalArgumentException("Start or End time is null");

        Integer leaveMaxHoursAllowed = LeaveConstants.LEAVE_MAX_HOURS_ALLOWED.integerValue();

        // Nodes listed in LEAVE_UNAVAILABILITY_HUBS get their own maximum; a null node keeps the
        // default.
        if( nodeDto != null && ((HashSet) LeaveConstants.LEAVE_UNAVAILABILITY_HUBS.value()).contains(nodeDto.getNodeId())) {
            leaveMaxHoursAllowed = LeaveConstants.LEAVE_UNAVAILABILITY_MAX_HOURS_ALLOWED.integerValue();
        }

        final DateTime startTimestampIst = startTime.withZone(ChronosConstants.IST);
        final DateTime endTimestampIst = endTime.withZone(ChronosConstants.IST);
        final HistoryTriggerSource triggerSource = UserContext.getHistoryTriggerSource();

        // Pilot-app requests must start one slot further out than requests from other sources.
        DateTime nextSlotTimestamp = HistoryTriggerSource.PILOT_APP.equals(triggerSource)?
                getNextSlotStartTimestamp(1) : getNextSlotStartTimestamp(0);

        // 1. Start time should be before end time
        // 2. Minutes/seconds/milli-seconds should be zero
        // 3. Hour should be zero or  twelve
        Validator.of(startTimestampIst, true)
                .validate(Function.identity(),
                        (DateTime s)-> s.isBefore(endTimestampIst), "End time must be after start time")
                .validate(Function.identity(),
                        (DateTime s)-> (s.getHourOfDay() == 0 || s.getHourOfDay() == 12)
                                && s.getMinuteOfHour() == 0
                                && s.getSecondOfMinute() == 0
                                && s.getMillisOfSecond() == 0, "Hour should be 0 or 12 and rest fields to 0")
                .validate(Function.identity(),
                        (DateTime s)-> !s.isBefore(nextSlotTimestamp),
                        "Leave start time should not be before " + nextSlotTimestamp.toString("dd-MM-yyyy HH:mm"))
                .get();

        // end timestamp minutes/seconds/milli-seconds should be zero
        // end timestamp hour should be zero or  twelve
        Validator.of(endTimestampIst, true)
                .validate(Function.identity(),
                        (DateTime s)-> (s.getHourOfDay() == 0 || s.getHourOfDay() == 12)
                                && s.getMinuteOfHour() == 0
                                && s.getSecondOfMinute() == 0
                                && s.getMillisOfSecond() == 0,
                        "Hour should be 0 or 12 and rest fields to 0")
                .get();

        // getStandardHours truncates to whole hours, but the start and end alignment checks above
        // already keep the span a whole number of hours.
        Duration leaveDuration = new Duration(startTimestampIst, endTimestampIst);
        // Copied into a final local so the lambdas below can read it, since leaveMaxHoursAllowed
        // may be reassigned above.
        Integer finalLeaveMaxHoursAllowed = leaveMaxHoursAllowed;

//      1. Leave duration can vary between LEAVE_MIN_HOURS_ALLOWED and LEAVE_MAX_HOURS_ALLOWED
//      2. Leave duration should be in multiples of LEAVE_SLOT_HOURS
        Validator.of(leaveDuration,true)
                .validate(Function.identity(), (Duration ld) ->
                                ld.getStandardHours() >= LeaveConstants.LEAVE_MIN_HOURS_ALLOWED.integerValue(),
                        "Leave should be greater than " + LeaveConstants.LEAVE_MIN_HOURS_ALLOWED.integerValue() + " hours")
                .validate(Function.identity(), (Duration ld) ->
                                (!HistoryTriggerSource.PILOT_APP.equals(triggerSource)) || ld.getStandardHours() <= finalLeaveMaxHoursAllowed,
                        "Leave should be less than " + finalLeaveMaxHoursAllowed + " hours")
                .validate(Function.identity(), (Duration ld) ->
                                ld.getStandardHours() % LeaveConstants.LEAVE_SLOT_HOURS.integerValue() == 0,
                        "Leave can only be applied for slots of " + LeaveConstants.LEAVE_SLOT_HOURS.integerValue() + " hours")
                .get();
    }

    /**
     * An absence is allowed only on the caller's own leave that is still PENDING after the
     * approval engine has evaluated it, and only when the pilot's leave hours in the current
     * window already reach the regular limit.
     */
    @Override
    public void validateAbsentFromPilotApp(Long userId, Long leaveId) {
        PilotLeave leave = leaveService.getPilotLeave(leaveId);

        // Checked up front so the owner and status predicates below are never called with a
        // missing leave.
        if (leave == null) {
            throw new IllegalArgumentException("Leave doesn't exist");
        }

        Validator.of(leave, true)
                 .validate(Function.identity(),
                     (PilotLeave l) ->l.getPilotId().equals(userId),
                     "Leaves of different user cannot be modified.")
                 .validate(Function.identity(),
                        (PilotLeave l) -> LeaveStatus.PENDING.equals(l.getStatus()) && Boolean.TRUE.equals(l.getEvaluatedByApprovalEngine()),
                     "Leave not rejected by approval engine. Please wait.")
                 .validate(Function.identity(),
                             (PilotLeave l) -> isLeaveOutsideMaxUnavailability(userId, l),
                     "Regular leaves not exhausted. Please contact CLM for approval.")
                .get();
    }

    /**
     * Adds up the hours of every leave overlapping the window around this leave's start, using
     * PilotLeavesDto2.getLeaveHrs with the window bounds and each leave's times and status. The
     * result is true once the total reaches LEAVE_MAX_DAYS_ALLOWED times HOUR_IN_DAY. With limits
     * of 4 days and 24 hours per day, for example, the threshold is 96 hours.
     */
    private Boolean isLeaveOutsideMaxUnavailability(Long userId, PilotLeave leave) {
        // The leave start in IST picks which window is used.
        DateTime leaveStartIst = leave.getStartTimestamp().withZone(ChronosConstants.IST);

        //start & end timestamps of the interval in which we have to calculate unavailability
        Pair<DateTime, DateTime> leaveWindow = pilotAppLeaveService.getLeaveWindow(leaveStartIst);
        DateTime windowStartTimestamp = leaveWindow.getKey();
        DateTime windowEndTimestamp = leaveWindow.getValue();

        List<PilotLeave> leaves = leaveService
                .getOverlappingLeaves(userId, windowStartTimestamp, windowEndTimestamp);

        Integer leaveHours = 0;
        for (PilotLeave l : leaves) {
            leaveHours = leaveHours + PilotLeavesDto2.getLeaveHrs(windowStartTimestamp, windowEndTimestamp,
                    l.getStartTimestamp(), l.getEndTimestamp(), l.getStatus());
        }
        // Reaching the limit exactly counts as exhausted, because the comparison is
        // greater-or-equal.
        return leaveHours >= LeaveConstants.LEAVE_MAX_DAYS_ALLOWED.integerValue() * Constants.HOUR_IN_DAY.intValue();
    }

    /**
     * The span from start to end must equal APPROVAL_WINDOW_DURATION_IN_MILLIS to the millisecond;
     * a one-hour window needs exactly 3,600,000 ms between them.
     */
    @Override
    public void isApprovalWindowValid(DateTime startTime, DateTime endTime) {
        if(startTime == null || endTime == null) throw new IllegalArgumentException("Start or End time is null");

        Long approvalWindowInMillis = LeaveConstants.APPROVAL_WINDOW_DURATION_IN_MILLIS.longValue();

          Validator.of(startTime, true)
                  .validate(s -> approvalWindowInMillis.equals(endTime.getMillis() - s.getMillis()),
                     "Approval start and end times should be equal to approval window length");
    }

    /**
     * Rejects a missing object outright, then requires both the pilot id and the pilot leave id.
     */
    @Override
    public void isApprovalOutcomeObjectInitialised(UnavailabilityApprovalEngineObject approvalEngineObject) {
        if(approvalEngineObject == null) throw new IllegalArgumentException("Outcome object is null");

        Validator.of(approvalEngineObject, true)
                .validate(approvalObject -> approvalObject.getPilotId() != null,
                        "Pilot id is null")
                .validate(approvalObject -> approvalObject.getPilotLeaveId() != null,
                        "Pilot leave id is null");
    }
}
