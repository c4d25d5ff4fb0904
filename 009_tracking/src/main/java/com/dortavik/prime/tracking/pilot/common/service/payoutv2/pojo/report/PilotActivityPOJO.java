/*
 * Detached copy of a PilotActivity entity for reporting. It keeps the activity's ids, its type,
 * the vehicle, the actual start and completion times, and the start and end nodes with their node
 * types. from() fills it field by field through the Lombok builder.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.report;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class PilotActivityPOJO {

  private Long id;

  private Long pilotDutyId;

  private Long pilotTripId;

  private ActivityType activityType;

  private String vehicleNumber;

  private DateTime actualStartTimestamp;

  private DateTime actualCompletionTime;

  private Long startNodeId;

  private NodeType startNodeType;

  private Long endNodeId;

  private NodeType endNodeType;

  /** Copies the fields the duty expense report reads from the entity. */
  public static PilotActivityPOJO from(PilotActivity activity) {
    // Each value is passed through as the entity's getter returns it, so the DateTime and enum
    // values are the same objects the entity holds. A null field on the entity stays null here,
    // and a null activity throws NullPointerException before any field is read.
    return PilotActivityPOJO.builder().id(activity.getId()).pilotDutyId(activity.getPilotDutyId())
        .pilotTripId(activity.getPilotTripId()).activityType(activity.getActivityType())
        .vehicleNumber(activity.getVehicleNumber())
        .actualStartTimestamp(activity.getActualStartTimestamp())
        .actualCompletionTime(activity.getActualCompletionTime())
        .startNodeId(activity.getStartNodeId()).startNodeType(activity.getStartNodeType())
        .endNodeId(activity.getEndNodeId()).endNodeType(activity.getEndNodeType()).build();
  }
}
