/*
 * Mutable holder for one pilot-duty row of the penalty report. It is built from a `User` via the
 * custom constructor, through the Lombok builder or all-args constructor, or cloned from another
 * row via the copy constructor. Lombok `@Data` adds the accessors, setters and value-based
 * `equals`/`hashCode` over every field.
 */
package com.dortavik.prime.tracking.pilot.common.dto.report;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutDutyState;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@AllArgsConstructor
@NoArgsConstructor
@ToString
@Builder
@EqualsAndHashCode
public class PenaltyReportV2Dto {

    Long pilotId;
    // Basic details of Pilot
    String pilotName;
    String pilotCode;
    String pilotHub;

    // Duty details
    Long dutyId;
    PilotPayoutDutyState pilotState;
    String pilotStateType;
    Long startTime;
    Long endTime;

    // Modified Duty details
    Long modifiedStartTime;
    Long modifiedEndTime;
    Long expectedReportTime;

    String otherDutiesInfo = "";

    Integer noOfTrips;

    String tripsIds;

    /**
     * A null `pilot` yields empty name, code and hub instead of a `NullPointerException`.
     * `pilotStateType`, `modifiedStartTime` and `modifiedEndTime` are not set here and stay null.
     */
    public PenaltyReportV2Dto(Long pilotId, User pilot, Long dutyId, PilotPayoutDutyState pilotState,
            Long startTime, Long endTime, Long expectedReportTime, String otherDutiesInfo, Integer noOfTrips,
            String tripsIds) {
        this.pilotName = (null != pilot) ? pilot.getFirstName() : "";
        this.pilotCode = (null != pilot) ? pilot.getEmpCode() : "";
        this.pilotHub = (null != pilot) ? pilot.getCurrentLocation() : "";
        this.pilotId = pilotId;
        this.dutyId = dutyId;
        this.pilotState = pilotState;
        this.startTime = startTime;
        this.endTime = endTime;
        this.expectedReportTime = expectedReportTime;
        this.otherDutiesInfo = otherDutiesInfo;
        this.noOfTrips = noOfTrips;
        this.tripsIds = tripsIds;
    }

    /**
     * Copies all fields one by one, including the ones the other constructor leaves null. Every
     * field is a boxed number, string or enum, so sharing references with the source does not
     * couple later edits. A null argument throws.
     */
    public PenaltyReportV2Dto(PenaltyReportV2Dto penaltyReportV2Dto) {
        this.pilotId = penaltyReportV2Dto.getPilotId();
        this.pilotName = penaltyReportV2Dto.getPilotName();
        this.pilotCode = penaltyReportV2Dto.getPilotCode();
        this.pilotHub = penaltyReportV2Dto.getPilotHub();
        this.dutyId = penaltyReportV2Dto.getDutyId();
        this.pilotState = penaltyReportV2Dto.getPilotState();
        this.pilotStateType = penaltyReportV2Dto.getPilotStateType();
        this.startTime = penaltyReportV2Dto.getStartTime();
        this.endTime = penaltyReportV2Dto.getEndTime();
        this.modifiedStartTime = penaltyReportV2Dto.getModifiedStartTime();
        this.modifiedEndTime = penaltyReportV2Dto.getModifiedEndTime();
        this.expectedReportTime = penaltyReportV2Dto.getExpectedReportTime();
        this.otherDutiesInfo = penaltyReportV2Dto.getOtherDutiesInfo();
        this.noOfTrips = penaltyReportV2Dto.getNoOfTrips();
        this.tripsIds = penaltyReportV2Dto.getTripsIds();
    }
}
