/*
 * Summarises one pilot duty for a scorecard, with its timing figures and the trips that belong to
 * it.
 */
package com.dortavik.prime.tracking.pilot.common.dto.scorecard;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class PseScorecardDutyDto {
    Long pilotId;
    Long dutyId;
    String empCode;
    String pilotName;
    String homeHub;
    Long awayPSTime;
    Long cwhDetentionTime;
    Long dutyDuration;
    Long dutyStartTime;
    Long dutyEndTime;
    /**
     * Stays null, not empty, when built through the no-args constructor.
     */
    List<TripDto> trips;
}
