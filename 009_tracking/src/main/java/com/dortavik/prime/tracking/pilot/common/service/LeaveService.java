/*
 * Manages pilot leaves: creating them, changing status, reason or times, shifting a set to a new
 * start, deleting them, and querying them by pilot, hub, client, status and time window. Leave
 * start and end are also handled as events, created by createLeaveStartEvent and
 * createLeaveEndEvent and consumed by the two handleEvent overloads. Further calls give hub leave
 * thresholds, allowed leave counts, and daily, per-hub and metrics statistics.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.dto.PilotLeaveAbsentCountDto;
import com.dortavik.prime.tracking.pilot.common.enums.LeaveStatus;
import com.dortavik.prime.tracking.pilot.common.enums.LeaveType;
import com.dortavik.prime.tracking.pilot.common.enums.PenaltyType;
import com.dortavik.prime.tracking.pilot.common.enums.PilotLeaveReason;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.leave.HubwiseLeaveThreshold;
import com.dortavik.prime.tracking.pilot.common.model.mysql.leave.PilotLeave;
import com.dortavik.prime.tracking.pilot.common.pojo.prometheus.LeavePrometheusStat;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.LeaveEndEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.LeaveStartEvent;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.joda.time.DateTime;
import org.springframework.transaction.annotation.Transactional;

public interface LeaveService {

  @Transactional
  Optional<PilotLeave> addNewLeave(Long pilotId, DateTime leaveStartTime,
      DateTime leaveEndTime, PilotLeaveReason leaveReason, String leaveComment,
      Boolean sendNotification, Long hubId, LeaveType leaveType) throws Exception;

  /**
   * Also transactional, whereas updateLeaveTime and the other writes here carry no annotation.
   */
  @Transactional
  PilotLeave modifyLeaveStatus(Long leaveId, Long pilotId, LeaveStatus status,
      String message, Boolean sendNotification) throws PrimeException;

  Optional<PilotLeave> updateLeaveTime(Long pilotId, Long leaveId, DateTime startTime,
      DateTime newEndTime, PilotLeaveReason reason, String message, Long hubId,
      Boolean sendNotification) throws PrimeException;

  PilotLeave modifyLeaveReason(Long leaveId, PilotLeaveReason reason, String message);

  void shiftLeavesFromStartTime(List<PilotLeave> leaves, DateTime newStartTime,
      PenaltyType penaltyType, String leaveComment);

  PilotLeave getPilotLeave(Long leaveId);

  Integer pilotLeaveInDays(Long pilotId, DateTime startTime, DateTime endTime);

  List<PilotLeave> getPilotLeaves(Long pilotId, DateTime startTime, DateTime endTime);

  /**
   * Grouped into lists keyed by pilot id, restricted to approved leaves in the window.
   */
  Map<Long, List<PilotLeave>> getApprovedPilotLeaves(List<Long> pilotIds, DateTime startTime, DateTime endTime);

  boolean deleteLeave(Long leaveId) throws PrimeException;

  Map<Long, List<PilotLeave>> getPilotLeavesEndTimeMoreThan(List<Long> pilotIds, DateTime startTime);

  boolean isPilotOnLeave(DateTime startedAt, Long pilotId);

  List<PilotLeave> pilotLeaveHistoryByStatus(List<Long> pilotIds, Long hubId, Long clientId, LeaveStatus status);

  List<PilotLeaveAbsentCountDto> getDailyPilotsOnLeave(List<Long> pilotIds, DateTime startTime, DateTime endTime);

  /**
   * Takes one instant and returns one leave, while getOverlappingLeaves takes a window and returns
   * a list.
   */
  PilotLeave getOverlappingLeave(Long pilotId, DateTime startTime);

  List<PilotLeave> getOverlappingLeaves(Long pilotId, DateTime startTime, DateTime endTime);

  List<PilotLeave> getLeavesByPilotIdAndStatusAndLeaveTimeBetween(Long pilotId,
      DateTime startTime, DateTime endTime, LeaveStatus status);

  List<PilotLeave> getLeavesByPilotIdInAndStatusAndLeaveTimeBetween(List<Long> pilotIds,
      DateTime startTime, DateTime endTime, LeaveStatus status);

  /**
   * Overloaded by event type, so the event's declared static type picks start or end handling at
   * compile time.
   */
  void handleEvent(LeaveStartEvent event);
  void handleEvent(LeaveEndEvent event);

  void createLeaveStartEvent(Long pilotId, Long leaveId, DateTime eventTime);

  void createLeaveEndEvent(Long pilotId, Long leaveId, DateTime eventTime);

  PilotLeave getLastCompletedLeave(Long pilotId, DateTime endTime);

  /**
   * Map form of getLastCompletedLeave, keyed by pilot id.
   */
  Map<Long, PilotLeave> getLastCompletedLeaveMap(List<Long> pilotIds, DateTime endTime);

  int getAllowedLeaves(DateTime leaveStartTime, DateTime leaveEndTime, NodeDto nodeDto);

  HubwiseLeaveThreshold getDefaultHubwiseLeaveThreshold(Long hubId);

  List<PilotLeave> getAllApprovedPilotLeavesForPilotIdsInAfter(
      List<Long> pilotIds, DateTime endTime);

  List<LeavePrometheusStat> getPrometheusStats(DateTime startTime, DateTime endTime);

  Map<String, Integer> getPilotsOnLeaveStats(Hub hub);

  List<PilotLeave> createDNGLeaves(Long pilotId, DateTime startTime, DateTime endTime);
}
