/*
 * Holds one auto-allocation snapshot for MongoDB, saved through PilotAutoAllocationLogRepository.
 * It gathers the tracking, duty, activity and pilot-state objects in play, plus hub, node and
 * timing values. It has only Lombok accessors and toString and the implicit no-arg constructor, so
 * callers fill it field by field before saving.
 */
package com.dortavik.prime.tracking.pilot.common.model.mongo;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.common.enums.PilotState;
import com.dortavik.prime.tracking.pilot.common.enums.PilotTypeInSupplyPool;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityAction;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotStates;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;

@Getter
@Setter
@ToString
public class PilotAutoAllocationLog {
  private Long vehicleTrackingId;
  private VehicleNodeTrackingDto vehicleTracking;
  private PilotDuty pilotDuty;
  private PilotActivity pilotActivity;
  private ActivityAction activityAction;
  private PilotStates pilotStates;
  Long parentHubId;
  PilotState pilotState;
  Long allocatedTillTime;
  NodeDto allocatedTillNode;
  NodeDto sourceNodeDto;
  NodeDto destinationNodeDto;
  DateTime timeForPilotDryRunToStart;
  Map<String, Integer> pilotsMap;
  PilotTypeInSupplyPool pilotTypeInSupplyPool;
  DateTime referenceTime;
  ActivityType activityType;

  private String generatedAt;
  private DateTime createdTimeStamp;
}
