/*
 * Carries one pilot activity's timing, status, vehicle and start and end node details as a mutable
 * bean, which Jackson can read while skipping unknown JSON fields. An instance can be built field
 * by field, through the builder, or filled from a PilotActivity by copying matching properties.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;
import org.springframework.beans.BeanUtils;

@Getter
@Setter
@NoArgsConstructor
@Builder
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PilotActivityCashbookDto {
  private Long id;
  private Long pilotId;
  private Long pilotDutyId;
  private ActivityType activityType;
  /**
   * Primitive flags default to false when a source leaves them unset.
   */
  private boolean isPlacementDryRun;
  private boolean isVerified;
  private String vehicleNumber;
  private Long associatedNodeId;
  private DateTime expectedStartTimeAtCreation;
  private DateTime expectedStartTimestamp;
  private DateTime actualStartTimestamp;
  private DateTime actualCompletionTime;
  private ActivityStatus activityStatus;
  /**
   * Boxed, unlike the flags above, so it stays null when a source leaves it unset.
   */
  private Boolean drivingPilot;
  private String comments;

  private Long startNodeId;
  private NodeType startNodeType;
  private Long endNodeId;
  private NodeType endNodeType;
  private Long pilotTripId;
  private String startNodeDisplayName;
  private String endNodeDisplayName;

  public PilotActivityCashbookDto(PilotActivity pilotActivity) {
    // Spring copies each property whose name matches a readable getter on the source and a
    // writable setter here, when the types are assignable. Fields with no matching source property
    // keep their defaults.
    BeanUtils.copyProperties(pilotActivity, this);
  }
}
