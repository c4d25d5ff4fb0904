/*
 * Plain mutable holder for one pilot's penalty report row; Lombok generates the accessors,
 * `toString`, and a no-arg and an all-args constructor whose parameters follow the field order
 * below.
 */
package com.dortavik.prime.tracking.pilot.common.dto.report;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class PenaltyReportDto {

    String pilotName;
    String pilotCode;
    Long lastDutyId;
    Long nextDutyId;
    Long lastTripEndTime;
    Long nextTripStartTime;
    Long totalUnavailableTime;
    /**
     * Duty ids and apply times are held as single strings, not lists, so the code that fills or
     * reads this object does any joining or splitting.
     */
    String penaltyDutyIds;
    String penaltyApplyTimes;
    Long totalRestTime;
    Long totalPenaltyTime;
}
