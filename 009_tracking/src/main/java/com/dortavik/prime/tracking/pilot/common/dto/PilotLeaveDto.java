/*
 * Flattens a PilotLeave entity into a transfer object through a chain of constructors, each
 * calling the next smaller one and adding data. The base constructor copies the entity and derives
 * the duration. The second resolves creator and approver from a user map. The third adds the worst
 * hub unavailability over the leave's days and the hub thresholds. The fourth sets onDuty from the
 * pilot's current duty.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.UserDto;
import com.dortavik.prime.tracking.pilot.common.enums.HistoryTriggerSource;
import com.dortavik.prime.tracking.pilot.common.enums.LeaveStatus;
import com.dortavik.prime.tracking.pilot.common.enums.LeaveType;
import com.dortavik.prime.tracking.pilot.common.enums.PilotLeaveReason;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.leave.HubwiseLeaveThreshold;
import com.dortavik.prime.tracking.pilot.common.model.mysql.leave.PilotLeave;

import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.joda.time.DateTime;
import org.springframework.util.CollectionUtils;

@Slf4j
@Getter
@Setter
@ToString
@NoArgsConstructor
public class PilotLeaveDto {

    private Long id;

    private Long pilotId;

    private DateTime startTime;

    private DateTime endTime;

    private String remarks;

    private PilotLeaveReason reason;

    private Boolean autoApproved;

    private DateTime requestedOnTimestamp;

    private DateTime lastUpdatedTimestamp;

    private DateTime approvedOnTimestamp;

    private LeaveType leaveType;

    private LeaveStatus status;

    private UserDto createdBy;

    private UserDto approvedBy;

    /**
     * No constructor sets this, so every instance reports PILOT_APP unless the setter is called.
     */
    private HistoryTriggerSource source = HistoryTriggerSource.PILOT_APP;

    private Float hubUnavailabilityPercent;

    private Integer pseApproveThresholdPercent;

    private Integer clmApproveThresholdPercent;

    private Integer leaveDuration;

    private Boolean onDuty;

    private Boolean evaluatedByApprovalEngine;

    /**
     * Requires non-null start and end timestamps on the entity, because the duration is computed
     * from both.
     */
    public PilotLeaveDto(PilotLeave pl) {
        this.id = pl.getId();
        this.pilotId = pl.getPilotId();
        this.startTime = pl.getStartTimestamp();
        this.endTime = pl.getEndTimestamp();
        this.remarks = pl.getRemarks();
        this.requestedOnTimestamp = pl.getCreatedTimestamp();
        this.lastUpdatedTimestamp = pl.getLastUpdatedTimestamp();
        this.approvedOnTimestamp = pl.getApprovedOnTimestamp();
        this.leaveType = pl.getLeaveType();
        this.status = pl.getStatus();
        this.reason = pl.getReason();
        // duration in whole hours
        this.leaveDuration = (int) ((endTime.getMillis() - startTime.getMillis()) / 3600000L);
        this.onDuty = Boolean.FALSE;
        this.evaluatedByApprovalEngine = pl.getEvaluatedByApprovalEngine();
    }

    public PilotLeaveDto(PilotLeave pl, Map<Long, User> userMap) {
        this(pl);
        // With a null or empty map, both users stay null. An id missing from the map also leaves
        // its user null.
        if (!CollectionUtils.isEmpty(userMap)) {
            this.createdBy =
                    null != pl.getCreatedBy() && null != userMap.get(pl.getCreatedBy())
                            ? new UserDto(userMap.get(pl.getCreatedBy())) : null;
            this.approvedBy =
                    null != pl.getApprovedBy() && null != userMap.get(pl.getApprovedBy())
                            ? new UserDto(userMap.get(pl.getApprovedBy())) : null;
        }
    }

    public PilotLeaveDto(PilotLeave pl, Map<Long, User> userMap, Map<DateTime, Float> dailyPilotsOnLeaveMap,
            HubwiseLeaveThreshold byHubId) {
        this(pl, userMap);
        // Day keys are truncated to midnight, so dailyPilotsOnLeaveMap must be keyed by midnight
        // DateTimes in the same zone and chronology, or Joda equality finds nothing.
        DateTime tmpLeaveDate = pl.getStartTimestamp().withTime(0, 0, 0, 0);
        Float daysUnavailabilityPercent;
        Float maxUnavailabilityPercent = 0f;
        // Walks each calendar day the leave touches. A leave from the 10th 18:00 to the 12th 06:00
        // checks the 10th, 11th and 12th. If it ends exactly at 12th 00:00, the 12th is skipped.
        while (tmpLeaveDate.isBefore(pl.getEndTimestamp())) {
            daysUnavailabilityPercent = 0f;
            if (dailyPilotsOnLeaveMap.get(tmpLeaveDate) != null) {
                daysUnavailabilityPercent = dailyPilotsOnLeaveMap.get(tmpLeaveDate);
            }
            // Days missing from the map count as 0, so the result is the highest daily value and
            // never below 0.
            maxUnavailabilityPercent =
                    (maxUnavailabilityPercent > daysUnavailabilityPercent) ? maxUnavailabilityPercent
                            : daysUnavailabilityPercent;
            tmpLeaveDate = tmpLeaveDate.plusDays(1);
        }
        this.hubUnavailabilityPercent = maxUnavailabilityPercent;
        // byHubId must be non-null, or these calls throw.
        this.pseApproveThresholdPercent = byHubId.getPseThresholdPercent();
        this.clmApproveThresholdPercent = byHubId.getClmThresholdPercent();
    }

    public PilotLeaveDto(PilotLeave pl, Map<Long, User> userMap, Map<DateTime, Float> dailyPilotsOnLeaveMap,
            HubwiseLeaveThreshold byHubId, Map<Long, PilotDuty> pilotDutyMap) {
        this(pl, userMap, dailyPilotsOnLeaveMap, byHubId);
        Boolean onDuty = Boolean.FALSE;
        // onDuty becomes true only when the pilot has a duty entry, the leave ends after that
        // duty's actual report time, and the leave has already started. In every other case it
        // stays false. pilotDutyMap must be non-null.
        if (pilotDutyMap.containsKey(pl.getPilotId()))
            if (pl.getEndTimestamp().isAfter(pilotDutyMap.get(pl.getPilotId()).getActualReportTimestamp()))
                if (pl.getStartTimestamp().isBefore(DateTime.now())) {
                    onDuty = Boolean.TRUE;
                }
        this.onDuty = onDuty;
    }
}
