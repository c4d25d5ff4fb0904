/*
 * Carries one pilot activity row for a scorecard: start and end hubs with their node types, the
 * pilot and role, allocation flags, trip figures and duty timings, read and written through
 * Lombok-generated accessors and constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.scorecard;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The all-args constructor takes its arguments in field declaration order, so reordering or
 * inserting fields shifts every positional caller.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class PseScorecardActivityDto {
    Long activityId;
    String startHubCode;
    NodeType startNodeType;
    String endHubCode;
    NodeType endNodeType;
    String section;
    Long startTime;
    Long endTime;
    Long pilotId;
    String pilotEmpCode;
    String pilotName;
    String pilotHomeHub;
    PilotRole pilotRole;
    Boolean isAutoAllocated;
    Boolean isAutoAdhered;
    String manualAllocationReason;
    Long aaBreachedBy;
    String aaBreachedByName;
    String aaBreachedByEmpCode;
    Long tripId;
    Double distanceCoveredInTrip;
    Double sectionalTAT;
    Long dutyId;
    Long awayPSTime;
    Long cwhDetentionTime;
    Long dutyCompletionTime;
    Long dutyStartTime;
    Long dutyEndTime;
    Long nonDrivingTime;
}
