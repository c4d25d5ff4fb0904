/*
 * Describes one detention stop for a scorecard: reach and leave times at the cwhCode location, the
 * driving pilot, scheduled versus actual timings, and nested POD entries.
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
public class PseScorecardDetentionDto {
    String hubCode;
    String cwhCode;
    Long cwhReachTime;
    Long cwhLeftTime;
    Long detentionTime;
    Long drivingPilotId;
    String drivingPilotEmpCode;
    String drivingPilotName;
    String drivingPilotHomeHub;
    Boolean appointmentDelivery;
    Long scheduledDepartureFromPS;
    Long actualDepartureFromPS;
    Long scheduledArrivalAtCWH;
    Long actualArrivalAtCWH;
    /**
     * Stays null after the no-args constructor, so check before iterating.
     */
    List<PseScorecardPODDto> podDtoList;
}
