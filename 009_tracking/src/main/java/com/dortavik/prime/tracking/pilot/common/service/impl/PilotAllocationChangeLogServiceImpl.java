/*
 * Builds and saves allocation change-log records for pilot duties and activities, and reads them
 * back filtered or grouped by vehicle node tracking id, activity id or duty id. The reset and
 * activity logging paths build a record through a private factory method and then save it, logging
 * any exception and returning null instead of throwing; the plain duty-action path saves directly
 * and lets failures reach the caller. For activity logs, the ETA stored is the ETD from the
 * vehicle pool cache's tracking entry for the plan's start node when one is found, otherwise the
 * activity's expected start time. The read methods delegate to repository finders, most of them
 * limited to active rows.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityAction;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.model.mysql.autoAllocation.PilotAllocationChangeLog;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.PilotAllocationChangeLogRepository;
import com.dortavik.prime.tracking.pilot.common.service.PilotAllocationChangeLogService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.ExtendedTrackingDtoV2;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.VehicleCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.VehiclePoolCacheService;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class PilotAllocationChangeLogServiceImpl implements PilotAllocationChangeLogService {

  private static final Logger log = LoggerFactory.getLogger(PilotAllocationChangeLogServiceImpl.class);

  @Autowired
  PilotAllocationChangeLogRepository changeLogRepository;

  @Autowired
  VehiclePoolCacheService vehiclePoolCacheService;


  /**
   * Records a RESET action for the duty, with the old node fields taken from oldNodeDto when it is
   * given. Any exception while building or saving is logged with the duty id and the method
   * returns null, so callers must handle a null result.
   */
  @Override
  public PilotAllocationChangeLog logPilotDutyReset(PilotDuty duty, Long associatedUserId,
                                                                  String reason, Long nodeId,
                                                                  NodeType nodeType, NodeDto oldNodeDto) {
    try {
      PilotAllocationChangeLog pilotAllocationChangeLog = createNewLogFromPilotDuty(duty, associatedUserId, reason, nodeId, nodeType, oldNodeDto);
      return changeLogRepository.save(pilotAllocationChangeLog);
    } catch (Exception e) {
      log.error("Exception while saving reset log {}", duty.getId(), e);
    }
    return null;
  }

  /**
   * Builds the record from the activity and its plans, which includes a vehicle pool cache lookup,
   * then saves it. Any exception is logged with the activity id and null is returned rather than
   * thrown.
   */
  @Override
  public PilotAllocationChangeLog logAllocationChangeActivity(PilotActivity pilotActivity, List<PilotActivityPlan> pilotActivityPlanList, ActivityAction activityAction, String reason, Long transactionId) {
    try {
      PilotAllocationChangeLog pilotAllocationChangeLog = createNewLogFromPilotActivity(pilotActivity, pilotActivityPlanList, activityAction, reason, transactionId);
      return changeLogRepository.save(pilotAllocationChangeLog);
    } catch (Exception e) {
      log.error("Exception while saving change log for activity with reason {}", pilotActivity.getId(), e);
    }
    return null;
  }

  @Override
  public PilotAllocationChangeLog logActionOnDuty(@NonNull PilotDuty pilotDuty, @NonNull ActivityAction activityAction,
      String reason) {
    PilotAllocationChangeLog pilotAllocationChangeLog = new PilotAllocationChangeLog();
    pilotAllocationChangeLog.setDutyId(pilotDuty.getId());
    pilotAllocationChangeLog.setPilotId(pilotDuty.getPilotId());
    pilotAllocationChangeLog.setActionType(activityAction);
    pilotAllocationChangeLog.setReason(reason);
    return changeLogRepository.save(pilotAllocationChangeLog);
  }

  /**
   * The start tracking id comes from the first plan whose node sequence is 0, but the pilot role
   * always comes from the first element of the list. For plans [seq 1 / vnt 11, seq 0 / vnt 10],
   * the start id is 10 and the role is that of the seq 1 plan. A null or empty list leaves both
   * fields null.
   */
  private PilotAllocationChangeLog createNewLogFromPilotActivity(PilotActivity pilotActivity,
                                                                 List<PilotActivityPlan> pilotActivityPlans,
                                                                 ActivityAction activityAction,
                                                                 String reason,
                                                                 Long transactionId) {
    PilotAllocationChangeLog pilotAllocationChangeLog = new PilotAllocationChangeLog();
    Long startVehicleNodeTrackingId = null;
    if (!CollectionUtils.isEmpty(pilotActivityPlans)) {
      for (PilotActivityPlan pap : pilotActivityPlans) {
        if (pap.getNodeSequence().equals(0)) {
          startVehicleNodeTrackingId = pap.getVehicleNodeTrackingId();
          break;
        }
      }
      pilotAllocationChangeLog.setPilotRole(pilotActivityPlans.get(0).getPilotRole());
    }
    pilotAllocationChangeLog.setActionType(activityAction);
    pilotAllocationChangeLog.setActivityId(pilotActivity.getId());
    pilotAllocationChangeLog.setDutyId(pilotActivity.getPilotDutyId());
    pilotAllocationChangeLog.setVehicleNodeTrackingId(startVehicleNodeTrackingId);
    pilotAllocationChangeLog.setPilotId(pilotActivity.getPilotId());
    pilotAllocationChangeLog.setVehicleNumber(pilotActivity.getVehicleNumber());
    VehicleCacheObject vehicleCacheObject = null;
    ExtendedTrackingDtoV2 trackingDto = null;
    // The cache is consulted only when both a start tracking id and a vehicle number exist;
    // otherwise the ETA below falls back to the expected start.
    if (startVehicleNodeTrackingId != null && pilotActivity.getVehicleNumber() != null) {
      vehicleCacheObject = vehiclePoolCacheService.get(pilotActivity.getVehicleNumber(), true);
    }
    if (vehicleCacheObject != null) {
      trackingDto = vehicleCacheObject.getTrackingDto(startVehicleNodeTrackingId);
    }
    // For example, if the vehicle is missing from the cache or has no entry for the start node,
    // the ETA at action is the activity's expected start timestamp.
    if (trackingDto != null) {
      pilotAllocationChangeLog.setEtaAtAction(trackingDto.getEtd());
    } else {
      pilotAllocationChangeLog.setEtaAtAction(pilotActivity.getExpectedStartTimestamp());
    }
    // The activity's last updater is recorded as both creator and last updater of the log.
    pilotAllocationChangeLog.setCreatedBy(pilotActivity.getLastUpdatedBy());
    pilotAllocationChangeLog.setLastUpdatedBy(pilotActivity.getLastUpdatedBy());
    pilotAllocationChangeLog.setReason(reason);
    pilotAllocationChangeLog.setTransactionId(transactionId);
    return pilotAllocationChangeLog;
  }

  private PilotAllocationChangeLog createNewLogFromPilotDuty(PilotDuty duty, Long associatedUserId,
                                                             String reason, Long nodeId, NodeType nodeType, NodeDto oldNodeDto) {
    PilotAllocationChangeLog pilotAllocationChangeLog = new PilotAllocationChangeLog();
    pilotAllocationChangeLog.setActionType(ActivityAction.RESET);
    pilotAllocationChangeLog.setReason(reason);
    pilotAllocationChangeLog.setDutyId(duty.getId());
    pilotAllocationChangeLog.setPilotId(duty.getPilotId());
    pilotAllocationChangeLog.setCreatedBy(associatedUserId);
    pilotAllocationChangeLog.setLastUpdatedBy(associatedUserId);
    pilotAllocationChangeLog.setNodeId(nodeId);
    pilotAllocationChangeLog.setNodeType(nodeType);
    pilotAllocationChangeLog.setOldNodeId(oldNodeDto == null ? null : oldNodeDto.getNodeId());
    pilotAllocationChangeLog.setOldNodeType(oldNodeDto == null ? null : oldNodeDto.getNodeType());
    return pilotAllocationChangeLog;
  }

  /**
   * Unlike the overload above, this one takes the user id explicitly and never consults the cache,
   * so the ETA is always the expected start. It reads the first plan unconditionally, so an empty
   * list throws IndexOutOfBoundsException and a null list throws NullPointerException.
   */
  private PilotAllocationChangeLog createNewLogFromPilotActivity(PilotActivity pilotActivity,
                                                                 List<PilotActivityPlan> pilotActivityPlans,
                                                                 ActivityAction activityAction,
                                                                 Long associatedUserId) {
    PilotAllocationChangeLog pilotAllocationChangeLog = new PilotAllocationChangeLog();
    Long startVehicleNodeTrackingId = null;
    for (PilotActivityPlan pap : pilotActivityPlans) {
      if (pap.getNodeSequence().equals(0)) {
        startVehicleNodeTrackingId = pap.getVehicleNodeTrackingId();
        break;
      }
    }
    pilotAllocationChangeLog.setActionType(activityAction);
    pilotAllocationChangeLog.setActivityId(pilotActivity.getId());
    pilotAllocationChangeLog.setDutyId(pilotActivity.getPilotDutyId());
    pilotAllocationChangeLog.setVehicleNodeTrackingId(startVehicleNodeTrackingId);
    pilotAllocationChangeLog.setPilotId(pilotActivity.getPilotId());
    pilotAllocationChangeLog.setVehicleNumber(pilotActivity.getVehicleNumber());
    pilotAllocationChangeLog.setCreatedBy(associatedUserId);
    pilotAllocationChangeLog.setLastUpdatedBy(associatedUserId);
    pilotAllocationChangeLog.setEtaAtAction(pilotActivity.getExpectedStartTimestamp());
    pilotAllocationChangeLog.setPilotRole(pilotActivityPlans.get(0).getPilotRole());
    return pilotAllocationChangeLog;
  }

  /**
   * Requested ids that have no active logs do not appear in the map. Collectors.groupingBy throws
   * NullPointerException if a returned log has a null tracking id.
   */
  @Override
  public Map<Long, List<PilotAllocationChangeLog>> getAllocationLogsForVntId(List<Long> vntIds) {
    List<PilotAllocationChangeLog> changeLogs = changeLogRepository.findByVehicleNodeTrackingIdInAndIsActiveIsTrue(vntIds);
    return changeLogs.stream().collect(Collectors.groupingBy(PilotAllocationChangeLog::getVehicleNodeTrackingId));
  }

  @Override
  public List<PilotAllocationChangeLog> getAllocationLogsForVntIdAndPilotRole(List<Long> vntIds, PilotRole pilotRole) {
    return changeLogRepository.findByVehicleNodeTrackingIdInAndPilotRoleAndIsActiveIsTrue(vntIds, pilotRole);
  }

  /**
   * The single active log for the activity is used only to find its vehicle node tracking id. All
   * active logs for that tracking id are then returned, which can include logs of other activities
   * on the same node. If no active log exists, an empty list is returned.
   */
  @Override
  public List<PilotAllocationChangeLog> getChangeLogsForActivityId(Long activityId) {
    PilotAllocationChangeLog log = changeLogRepository.findTopByActivityIdAndIsActiveIsTrue(activityId);
    if (log != null) {
      return changeLogRepository.findByVehicleNodeTrackingIdAndIsActiveIsTrue(log.getVehicleNodeTrackingId());
    }
    return new ArrayList<>();
  }

  @Override
  public List<PilotAllocationChangeLog> getLogsForActivityIdsAndActionType(List<Long> activityIds, ActivityAction action) {
    // A null or empty id list returns an empty list without running a query.
    if (CollectionUtils.isEmpty(activityIds)) {
      return new ArrayList<>();
    }
    return changeLogRepository.findByActivityIdInAndActionTypeAndIsActiveIsTrue(activityIds, action);
  }

  @Override
  public List<BigInteger> getNotNullDistinctVNTIdListForPilotRoleBetweenTimeStamps(PilotRole pilotRole, Long startTime, Long endTime) {
    // The role is passed as its enum name string, so a null role throws NullPointerException
    // before the query runs.
    return changeLogRepository.findDistinctVNTIdsForPilotRoleAndCreatedTimestampBetween(pilotRole.name(), startTime, endTime);
  }

  @Override
  public Map<Long, List<PilotAllocationChangeLog>> getAllocationLogsForDutyIds(List<Long> pilotDutyIds) {
    // The finder name has no active-flag condition, unlike the other duty lookups, so inactive
    // logs are grouped too. Duty ids with no logs are absent from the map.
    return changeLogRepository.findByDutyIdIn(pilotDutyIds).stream()
        .collect(Collectors.groupingBy(PilotAllocationChangeLog::getDutyId));
  }

  @Override
  public Map<Long, List<PilotAllocationChangeLog>> getLogsForDutyIdInAndActionType(List<Long> dutyIds,
      ActivityAction activityAction) {
    // A null or empty id list returns an empty map without running a query.
    if(CollectionUtils.isEmpty(dutyIds)) {
      return new HashMap<>();
    }
    List<PilotAllocationChangeLog> changeLogs = changeLogRepository.findByDutyIdInAndActionTypeAndIsActiveIsTrue(dutyIds, activityAction);
    return changeLogs.stream().collect(Collectors.groupingBy(PilotAllocationChangeLog::getDutyId));
  }

  @Override
  public List<PilotAllocationChangeLog> getLogsForDutyIdAndActionType(Long dutyId,
      ActivityAction activityAction) {
    return changeLogRepository.findByDutyIdAndActionTypeAndIsActiveIsTrue(dutyId, activityAction);
  }
}
