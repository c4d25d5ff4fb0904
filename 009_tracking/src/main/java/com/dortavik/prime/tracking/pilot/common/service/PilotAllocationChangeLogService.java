/*
 * Writes allocation change log entries for duty resets, activity changes and duty actions, and
 * reads them back by vnt id, activity id, duty id, pilot role or time span.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityAction;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.model.mysql.autoAllocation.PilotAllocationChangeLog;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

/**
 * The pilot allocation change log service, implemented by PilotAllocationChangeLogServiceImpl.
 */
public interface PilotAllocationChangeLogService {
  /**
   * Unlike the other two log methods, this one takes the acting user id, a node id and type, and
   * an old node as a NodeDto.
   */
  PilotAllocationChangeLog logPilotDutyReset(PilotDuty duty, Long associatedUserId, String reason, Long nodeId, NodeType nodeType, NodeDto oldNodeDto);
  /**
   * Takes the activity together with its plan list and a transaction id, which the duty-level
   * methods do not take.
   */
  PilotAllocationChangeLog logAllocationChangeActivity(PilotActivity pilotActivity, List<PilotActivityPlan> pilotActivityPlanList, ActivityAction activityAction, String reason, Long transactionId);
  PilotAllocationChangeLog logActionOnDuty(PilotDuty pilotDuty, ActivityAction activityAction, String reason);
  /**
   * Groups the logs in a map keyed by Long; compare the next method, which also filters by role
   * and returns a flat list.
   */
  Map<Long, List<PilotAllocationChangeLog>> getAllocationLogsForVntId(List<Long> vntIds);
  List<PilotAllocationChangeLog> getAllocationLogsForVntIdAndPilotRole(List<Long> vntIds, PilotRole pilotRole);
  List<PilotAllocationChangeLog> getChangeLogsForActivityId(Long activityId);
  List<PilotAllocationChangeLog> getLogsForActivityIdsAndActionType(List<Long> activityIds, ActivityAction action);
  /**
   * Returns BigInteger ids rather than Long like the other methods, so callers have to convert
   * them; the time bounds are plain Long values.
   */
  List<BigInteger> getNotNullDistinctVNTIdListForPilotRoleBetweenTimeStamps(PilotRole pilotRole, Long startTime, Long endTime);
  Map<Long, List<PilotAllocationChangeLog>> getAllocationLogsForDutyIds(List<Long> pilotDutyIds);
  Map<Long, List<PilotAllocationChangeLog>> getLogsForDutyIdInAndActionType(List<Long> dutyIds, ActivityAction activityAction);
  List<PilotAllocationChangeLog> getLogsForDutyIdAndActionType(Long dutyId, ActivityAction activityAction);
}
