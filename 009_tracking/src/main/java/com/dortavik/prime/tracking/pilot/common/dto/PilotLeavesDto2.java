/*
 * Builds a pilot's leave summary on top of the user DTO. Each constructor turns the PilotLeave
 * entities into PilotLeaveAppDto copies. The richer constructor also adds unavailability,
 * threshold and on-duty data. updateLeaveDayCount must be called afterwards to fill the
 * actual-hours and actual-days fields, using getLeaveHrs for each leave clipped to a reporting
 * interval.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.UserDto;
import com.dortavik.prime.tracking.pilot.common.enums.LeaveStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.leave.HubwiseLeaveThreshold;
import com.dortavik.prime.tracking.pilot.common.model.mysql.leave.PilotLeave;
import com.dortavik.prime.tracking.pilot.common.util.dateTime.TimeUtilsPrime;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import org.joda.time.DateTime;
import org.springframework.util.CollectionUtils;

@Getter
@Setter
public class PilotLeavesDto2 extends UserDto {
    protected int allowedLeaveDays;
    /**
     * Both actual counts stay 0 until updateLeaveDayCount runs.
     */
    protected int actualLeaveDays;
    protected int actualLeaveHrs;
    /**
     * Null, not empty, when the constructor received no leaves.
     */
    protected List<PilotLeaveAppDto> leaves;

    public PilotLeavesDto2(User u, List<PilotLeave> leaves, int allowedLeaveDays, Map<Long, User> userMap,
                           Map<DateTime, Float> dailyPilotsOnLeaveMap, HubwiseLeaveThreshold byHubId,
                           Map<Long, PilotDuty> pilotDutyMap) {
        super(u);
        this.allowedLeaveDays = allowedLeaveDays;
        if (!CollectionUtils.isEmpty(leaves))
            this.leaves = leaves.stream()
                    .map(x -> new PilotLeaveDto(x, userMap, dailyPilotsOnLeaveMap, byHubId, pilotDutyMap))
                    .map(PilotLeaveAppDto::new)
                    .collect(Collectors.toList());
    }

    /**
     * Only creator and approver are resolved here, so hub percentages, thresholds and onDuty keep
     * their defaults.
     */
    public PilotLeavesDto2(User u, List<PilotLeave> leaves, int allowedLeaveDays, Map<Long, User> userMap) {
        super(u);
        this.allowedLeaveDays = allowedLeaveDays;
        if (!CollectionUtils.isEmpty(leaves))
            this.leaves = leaves.stream()
                    .map(x -> new PilotLeaveDto(x, userMap))
                    .map(PilotLeaveAppDto::new)
                    .collect(Collectors.toList());
    }

    /**
     * REJECTED and PENDING leaves count 0 hours, and any other status counts. A null interval
     * bound means that side is open.
     */
    public static int getLeaveHrs(DateTime intervalStart, DateTime intervalEnd, DateTime leaveStartTimestamp, DateTime leaveEndTimestamp, LeaveStatus status) {
        if (LeaveStatus.REJECTED.equals(status) || LeaveStatus.PENDING.equals(status))
            return 0;
        if ((intervalEnd != null && leaveStartTimestamp.isAfter(intervalEnd))
                || (intervalStart != null && leaveEndTimestamp.isBefore(intervalStart)))
            return 0;

        // Clips the leave to the interval. For an interval ending on the 31st, a leave from the
        // 30th to the 2nd is measured from the 30th to the 31st.
        DateTime s = intervalStart == null || leaveStartTimestamp.isAfter(intervalStart) ? leaveStartTimestamp
                : intervalStart;
        DateTime e = intervalEnd == null || leaveEndTimestamp.isBefore(intervalEnd) ? leaveEndTimestamp : intervalEnd;

        return TimeUtilsPrime.getHrs(s, e);
    }

    /**
     * Resets both totals on each call, so repeated calls with new intervals don't accumulate.
     */
    public void updateLeaveDayCount(DateTime intervalStart, DateTime intervalEnd) {
        actualLeaveDays = 0;
        actualLeaveHrs = 0;

        Integer leaveHours = 0;
        if (!CollectionUtils.isEmpty(leaves)) {
            for (PilotLeaveDto pl : leaves) {
                leaveHours += getLeaveHrs(intervalStart, intervalEnd, pl.getStartTime(), pl.getEndTime(), pl.getStatus());
            }
        }
        // Days truncate the hour total. For example, 50 hours gives 2 days, with actualLeaveHrs at
        // 50.
        actualLeaveDays = leaveHours / 24;
        actualLeaveHrs = leaveHours;
    }

    public PilotLeavesDto2() {
        super();
    }
}
