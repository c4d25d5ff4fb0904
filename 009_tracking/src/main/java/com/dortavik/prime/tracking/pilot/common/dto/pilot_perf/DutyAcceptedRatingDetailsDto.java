/*
 * Carries one duty's data for a duty-acceptance rating: the pilot and duty, whether the duty was
 * accepted, and Joda timestamps from dispatch to completion.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilot_perf;

import com.dortavik.prime.tracking.pilot.common.dto.BaseRatingDetailsDto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

/**
 * Lombok's builder and toString here cover only the fields declared below, not those inherited
 * from BaseRatingDetailsDto.
 */
@ToString
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class DutyAcceptedRatingDetailsDto extends BaseRatingDetailsDto {

    private String empCode;
    private Long pilotDutyId;
    private String reportingNodeCode;
    /**
     * A boxed Boolean, so null can be told apart from false.
     */
    private Boolean dutyAccepted;
    private DateTime dutySentTime;
    private DateTime reportingConfirmedTimestamp;
    private DateTime expectedReportTimestamp;
    private DateTime actualReportTimestamp;
    private DateTime firstActivityStartTimestamp;
    private DateTime actualCompletionTimestamp;
    private String deletionReason;
}
