/*
 * Mutable bean for one pilot activity: start and end hub codes with their node types, start and
 * end times, pilot role, auto-allocation and adherence flags, an override reason, aaBreachedBy,
 * and an active flag.
 */
package com.dortavik.prime.tracking.pilot.common.dto.scorecard;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class ActivityDto {

  Long activityId;

  String startHubCode;

  NodeType startNodeType;

  String endHubCode;

  NodeType endNodeType;

  Long startTime;

  Long endTime;

  PilotRole pilotRole;

  Boolean isAutoAllocated;

  Boolean isAutoAdhered;

  String manualOverrideReason;

  Long aaBreachedBy;

  Boolean isActive;
}
