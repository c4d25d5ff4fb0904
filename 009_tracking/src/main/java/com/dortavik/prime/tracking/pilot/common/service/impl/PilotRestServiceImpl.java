/*
 * Works out when a pilot is next available (NAT) and how much rest the pilot is owed. The public
 * NAT methods read the pilot's latest duty and its activities and take a base time from one of
 * three sources: duty completion plus rest, the last activity's completion, or the report time.
 * Only when there is no duty, or the duty is COMPLETED, is that time pushed later for penalties
 * and leaves; the first method also pushes it for next calls. A null or epoch result falls back to
 * the execution time. Rest lengths come from two DutyConstant tables: one indexed by 12-hour steps
 * of duty, the other by trip hours and distance.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.eda.service.CommandExecutor;
import com.dortavik.prime.tracking.pilot.common.constants.DutyConstant;
import com.dortavik.prime.tracking.pilot.common.dto.PilotStateDTO;
import com.dortavik.prime.tracking.pilot.common.model.mysql.DummyPilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.NodeHop;
import com.dortavik.prime.tracking.pilot.common.dto.HopPolylineDto;
import com.dortavik.prime.tracking.pilot.common.dto.PilotTripMetricsDto;
import com.dortavik.prime.tracking.pilot.common.enums.LeaveStatus;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityAction;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.model.mysql.autoAllocation.PilotAllocationChangeLog;
import com.dortavik.prime.tracking.pilot.common.model.mysql.leave.PilotLeave;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.DriverErpService;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.HopPolylineService;
import com.dortavik.prime.tracking.pilot.common.service.LeaveService;
import com.dortavik.prime.tracking.pilot.common.service.PilotAllocationChangeLogService;
import com.dortavik.prime.tracking.pilot.common.service.PilotNextCallService;
import com.dortavik.prime.tracking.pilot.common.service.PilotPenaltyService;
import com.dortavik.prime.tracking.pilot.common.service.PilotRestService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.enums.AllocationEnums;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.RestCompletionEvent;
import com.dortavik.prime.tracking.pilot.common.util.Pair;

import java.util.Comparator;
import java.util.Collections;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.NonNull;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class PilotRestServiceImpl implements PilotRestService {

  private static final Logger log = LoggerFactory.getLogger(PilotRestServiceImpl.class);

  @Autowired private HopPolylineService hopPolylineService;

  @Autowired private PilotPenaltyService pilotPenaltyService;

  @Autowired private PilotNextCallService pilotNextCallService;
  @Autowired private DutyService dutyService;

  @Autowired private ActivityService activityService;

  @Autowired private LeaveService leaveService;

  @Autowired private ActivityPlanService activityPlanService;

  @Autowired private PilotAllocationChangeLogService pilotAllocationChangeLogService;

  @Autowired
  private DriverErpService erpService;

  @Autowired private CommandExecutor commandExecutor;

  /**
   * Resolves the NAT from the latest duty state. A completed duty, or a return home at least 4
   * hours after reporting, gets full post-duty rest. A pitstop end gets away rest. Any other end
   * is available at completion.
   */
  @Override
  public DateTime getNextAvailabilityTimestamp(
      @NonNull Long pilotId,
      @NonNull DateTime executionTimestamp,
      @NonNull NodeDto homeNode) {

    // Epoch 0 marks a NAT that has not been determined yet; the check at the end of the method
    // replaces it with the execution timestamp.
    DateTime nat = new DateTime(0L);

    PilotDuty latestDuty = dutyService.getLatestDutyByUserId(pilotId);

    // Only set when there is no duty or the duty is COMPLETED; only then are penalties, leaves and
    // next calls applied. A pilot still on duty, even one just returned home, skips them.
    Boolean pilotAtRest = false;

    if (null == latestDuty) {
      pilotAtRest = true;
      // latestDuty can be null if there is no duty assigned. Defaults to 0L
      // if PilotState.COMPLETED, get the next available time after completion of duty
    } else {
      List<PilotActivity> activities =
          activityService.getPilotActivitiesByDuty(latestDuty.getId());
      if (PilotDutyState.COMPLETED.equals(latestDuty.getDutyState())) {
        nat = getNextAvailabilityTimeAfterDuty(latestDuty, activities);
        pilotAtRest = true;
        // else condition of latest duty and activities
      } else {
        // Actual report time wins over expected. This value is also the start of the 4-hour
        // home-return test below.
        DateTime reportTime = latestDuty.getActualReportTimestamp() == null ? latestDuty.getExpectedReportTimestamp() :
            latestDuty.getActualReportTimestamp();
        if (CollectionUtils.isEmpty(activities)) {
          nat = reportTime;
        } else {
          Optional<PilotActivity> lastActivity = activityService.getLatestActivity(activities);

          // Get nat from activity completion time and add rest time if applicable
          if (lastActivity.isPresent()) {
            DateTime activityCompletionTimestamp = lastActivity.get().getActualCompletionTime() == null ?
                     lastActivity.get().getExpectedCompletionTimestamp() : lastActivity.get().getActualCompletionTime();
            // 4*60*60*1000 is 14,400,000 ms. Example: report 08:00 and completion at home 13:00
            // give 5 hours, which is at least 4, so this counts as a return trip and gets the full
            // post-duty rest.
            if (lastActivity.get().getEndNode().equals(homeNode)
                && activityCompletionTimestamp.getMillis() - reportTime.getMillis()  >= 4*60*60*1000L) {
              nat = getNextAvailabilityTimeAfterDuty(latestDuty, activities);
            } else if (!lastActivity.get().getEndNodeType().equals(NodeType.PITSTOP)) {
              nat = activityCompletionTimestamp;
            } else {
              // The pilot role for away rest comes from the first plan row. With no plan rows
              // there is nothing to size the rest by, so completion time is used as is.
              List<PilotActivityPlan> plan =
                  activityPlanService.findAllPlanByPilotActivityId(lastActivity.get().getId());

              if (CollectionUtils.isEmpty(plan)) {
                nat = activityCompletionTimestamp;
              } else {
                nat =
                    activityCompletionTimestamp.plus(
                        getPitstopRestMillis(activities, lastActivity.get(), plan.get(0).getPilotRole()));
              }
            }

            // If no latest activity is found, fall back to the report timestamp
          } else {
            nat = reportTime;
          }
        }
      }
    }    
    if (pilotAtRest) {
      // After determining nat from duty and activities, check : If there is any penalty.
      // Get nat as per the penalty.
      nat = pilotPenaltyService.getNatAfterPenalty(latestDuty, nat, pilotId);

      // if on leave, check planned leaves after activity and return last planned leave end time as nat
      nat = getNatAfterCheckingLeaves(pilotId, executionTimestamp, nat);

      // Get nat as per the PilotNextCall : if pilot has a next call,
      // set NAT to the later of nat and next call + report time.
      DateTime pilotNextCallTimestamp = this.pilotNextCallService.getTopPilotNextCallTimestamp(pilotId);
      if (null != pilotNextCallTimestamp) {
        // Keeps the later of nat and nextCall + REPORT_TIME. A null nat takes the next-call value.
        // Example: nat 10:00 and nextCall + REPORT_TIME 11:00 give 11:00.
        nat = null != nat && !pilotNextCallTimestamp.plus(AllocationEnums.REPORT_TIME_IN_MILLIS.longValue()).isAfter(nat) ?
                  nat : pilotNextCallTimestamp.plus(AllocationEnums.REPORT_TIME_IN_MILLIS.longValue());
      }
    }

    // Covers both the epoch sentinel and a null coming from the penalty or leave steps.
    if (nat == null || nat.equals(new DateTime(0L))) {
      nat = executionTimestamp;
    }
    return nat;
  }

  /**
   * Turns the trip metrics that the activity service computes for this activity into away rest in
   * milliseconds.
   */
  @Override
  public Long getPitstopRestMillis(List<PilotActivity> activities, PilotActivity activity, PilotRole pilotRole) {
    PilotTripMetricsDto metricsDto =
        activityService.calculatePilotMetricsOptimized(activity, activities);

    return getRestTimeForAwayPilot(
        metricsDto.getDrivingDuration(), metricsDto.getDrivingDistance(), pilotRole);
  }

  /**
   * Like getNextAvailabilityTimestamp, but scoped to the node the pilot is at now. A PLANNED duty
   * yields its expected report time. An active duty resolves through the activity that ended here,
   * or through the latest RESET change log. No next-call check is done here.
   */
  @Override
  public DateTime getAvailableTimeAtCurrentNode(@NonNull Long pilotId, @NonNull DateTime executionTime,
                                                @NonNull NodeDto homeNode, @NonNull NodeDto currentNode) {
    DateTime nat = new DateTime(0L);

    PilotDuty latestDuty = dutyService.getLatestDutyByUserId(pilotId);

    Boolean pilotAtRest = false;

    if (null == latestDuty) {
      pilotAtRest = true;
      // latestDuty can be null if there is no duty assigned. Defaults to 0L
      // if PilotState.COMPLETED, get the next available time after completion of duty
    } else {
      List<PilotActivity> activities =
          activityService.getPilotActivitiesByDuty(latestDuty.getId());
      if (PilotDutyState.COMPLETED.equals(latestDuty.getDutyState())) {
        nat = getNextAvailabilityTimeAfterDuty(latestDuty, activities);
        pilotAtRest = true;
      } else if (PilotDutyState.PLANNED.equals(latestDuty.getDutyState())) {
        nat = latestDuty.getExpectedReportTimestamp();
      } else {
        // RESET logs record the pilot being moved to a new node. The resolver below uses them when
        // no activity ended at the current node.
        List<PilotAllocationChangeLog> changeLogs = pilotAllocationChangeLogService.getLogsForDutyIdAndActionType(latestDuty.getId(), ActivityAction.RESET);

        // Still at the reporting node with no activities, so the actual report time is the answer.
        // If it is null, the fallback at the end of the method supplies the execution time.
        if (CollectionUtils.isEmpty(activities) && currentNode.equals(latestDuty.getReportingNode())) {
          nat = latestDuty.getActualReportTimestamp();
        } else {
          // Passes true so that a return home gets full post-duty rest, not just the completion
          // time.
          nat = getAvailableTimeAtCurrentNode(activities, latestDuty, changeLogs, homeNode, currentNode,
              latestDuty.getActualReportTimestamp(), true);
        }
      }
    }

    if (pilotAtRest) {
      // After determining nat from duty and activities, check : If there is any penalty.
      // Get nat as per the penalty.
      nat = pilotPenaltyService.getNatAfterPenalty(latestDuty, nat, pilotId);

      // if on leave, check planned leaves after activity and return last planned leave end time as nat
      nat = getNatAfterCheckingLeaves(pilotId, executionTime, nat);
    }

    if (nat == null || nat.equals(new DateTime(0L))) {
      nat = executionTime;
    }
    return nat;
  }

  /**
   * Variant fed from the allocation cache. A null cache yields null. False means a return home
   * gives the completion time without rest. The cached NAT is the fallback.
   */
  @Override
  public DateTime getAvailableTimeAtCurrentNode(List<PilotActivity> activities, PilotDuty pilotDuty,
                                                List<PilotAllocationChangeLog> changeLogs, PilotCacheObject pilotCacheObject) {
    if (pilotCacheObject == null) return null;

    return getAvailableTimeAtCurrentNode(activities, pilotDuty, changeLogs, pilotCacheObject.getHomeNode(),
        pilotCacheObject.getCurrentNodeDto(), pilotCacheObject.getNextAvailableTimestamp(), false);
  }

  /**
   * Checks in this order: report time when the pilot is at the reporting node with neither a
   * matching activity nor a reset; then the last activity ending at this node; then the newest
   * RESET log moving the pilot here; otherwise defaultTime. An activity wins over a reset log even
   * when the log is newer.
   */
  private DateTime getAvailableTimeAtCurrentNode(List<PilotActivity> activities, PilotDuty pilotDuty,
                                                 List<PilotAllocationChangeLog> changeLogs, NodeDto homeNode, NodeDto currentNode,
                                                 DateTime defaultTime, Boolean giveRestHoursAfterReturnTrip) {
    Optional<PilotActivity> previousActivity = activityService.getLastActivityEndingAtNode(activities, currentNode);
    // A null log list is treated as having no resets. Among several resets to this node, the one
    // with the latest createdTimestamp is used.
    Optional<PilotAllocationChangeLog> resetLog = changeLogs != null ?
        changeLogs.stream().filter(x -> x.getNewNode().equals(currentNode)).max(Comparator.comparing(PilotAllocationChangeLog::getCreatedTimestamp)) :
        Optional.empty();

    if (pilotDuty.getReportingNode().equals(currentNode) && !previousActivity.isPresent() && !resetLog.isPresent()) {
      return pilotDuty.getActualReportTimestamp() == null ? pilotDuty.getExpectedReportTimestamp() : pilotDuty.getActualReportTimestamp();
    }

    if (previousActivity.isPresent()) {
      return getNATFromPreviousActivity(previousActivity.get(), pilotDuty, activities, homeNode, giveRestHoursAfterReturnTrip);
    }

    if (resetLog.isPresent()) {
      return resetLog.get().getCreatedTimestamp();
    }

    return defaultTime;
  }

  /**
   * Rest after the activity that brought the pilot to this node. A home return uses the same
   * 4-hour test as above, measured from the actual report timestamp only.
   */
  private DateTime getNATFromPreviousActivity(PilotActivity previousActivity, PilotDuty pilotDuty,
                                              List<PilotActivity> activities, NodeDto homeNode, Boolean giveRestHoursAfterReturnTrip) {
    PilotActivityPlan plan = activityPlanService.getMaxSequencePlanForActivityId(previousActivity.getId());
    DateTime activityCompletionTime =  previousActivity.getActualCompletionTime() == null ?
        previousActivity.getExpectedCompletionTimestamp() :
        previousActivity.getActualCompletionTime();

    if (previousActivity.getEndNode().equals(homeNode)
        && activityCompletionTime.getMillis() - pilotDuty.getActualReportTimestamp().getMillis()  >= 4*60*60*1000L) {
      if (giveRestHoursAfterReturnTrip) {
        return getNextAvailabilityTimeAfterDuty(pilotDuty, activities);
      }
      return activityCompletionTime;
    }

    // With no metrics the rest cannot be sized, so completion time is returned. Otherwise the role
    // comes from the plan row with the highest sequence.
    PilotTripMetricsDto metricsDto = activityService.calculatePilotMetricsOptimized(previousActivity, activities);
    if (metricsDto == null) return activityCompletionTime;
    return activityCompletionTime.plus(getRestTimeForAwayPilot(metricsDto.getDrivingDuration(),
            metricsDto.getDrivingDistance(), plan.getPilotRole()));
  }

  /**
   * Pushes nat to the latest end among three kinds of leave: the last completed leave, a leave
   * overlapping the execution time, and approved leaves starting within
   * LEAVE_BUFFER_FOR_DUTY_REPORT of the reference time.
   */
  private DateTime getNatAfterCheckingLeaves(Long pilotId, DateTime executionTimestamp, DateTime nat) {
    PilotLeave lastCompletedLeave =
        leaveService.getLastCompletedLeave(pilotId, executionTimestamp);
    if (lastCompletedLeave != null && lastCompletedLeave.getEndTimestamp().isAfter(nat)) {
      nat = lastCompletedLeave.getEndTimestamp();
    }

    PilotLeave pilotLeave = leaveService.getOverlappingLeave(pilotId, executionTimestamp);
    if (pilotLeave != null && pilotLeave.getEndTimestamp().isAfter(nat)) {
      nat = pilotLeave.getEndTimestamp();
    }

    DateTime referenceTimestamp;
    // The search window starts at nat if nat is not before the execution time, otherwise at the
    // execution time. Leaves that begin right after the pilot frees up are then still caught.
    if (null != nat && !nat.isBefore(executionTimestamp)) {
      referenceTimestamp = nat;
    } else {
      referenceTimestamp = executionTimestamp;
    }

    List<PilotLeave> pilotLeaves = leaveService.getLeavesByPilotIdAndStatusAndLeaveTimeBetween(
        pilotId,
        referenceTimestamp,
        referenceTimestamp.plus(AllocationEnums.LEAVE_BUFFER_FOR_DUTY_REPORT.longValue()),
        LeaveStatus.APPROVED);
    pilotLeaves.sort(Comparator.comparing(PilotLeave::getStartTimestamp));

    // Only ever moves nat later, so the result is the maximum of nat and every leave end found.
    for (PilotLeave leave : pilotLeaves) {
      if (leave.getEndTimestamp().isAfter(nat)) {
        nat = leave.getEndTimestamp();
      }
    }
    return nat;
  }

  /**
   * Post-duty availability: completion time plus rest. A null duty yields now. A completed duty
   * with a stored completion time and rest duration uses those directly. Otherwise rest comes from
   * dutyToRestMap, indexed by duty length.
   */
  @Override
  public DateTime getNextAvailabilityTimeAfterDuty(PilotDuty duty, List<PilotActivity> activities) {
    if (duty == null) {
      return DateTime.now();
    }
    // if duty is in COMPLETED state
    if (PilotDutyState.COMPLETED.equals(duty.getDutyState())
        && null != duty.getActualCompletionTimestamp()
        && null != duty.getRestDuration()) {
      return duty.getActualCompletionTimestamp().plus(duty.getRestDuration());
    }

    Duration totalDutyDuration;
    DateTime dutyStartTime;
    if (!CollectionUtils.isEmpty(activities)) {

      // Sorts the caller's list in place by effective start (actual, else expected), so callers
      // see it reordered. The first element is the duty start.
      activities.sort(
          Comparator.comparing(
              x -> x.getActualStartTimestamp() == null ? x.getExpectedStartTimestamp() : x.getActualStartTimestamp()));
      PilotActivity startActivity = activities.get(0);

      DateTime startTime =
          (startActivity.getActualStartTimestamp() != null)
              ? startActivity.getActualStartTimestamp()
              : startActivity.getExpectedStartTimestamp();

      dutyStartTime = startTime;
    } else {
      DateTime startTime =
          duty.getActualReportTimestamp();

      dutyStartTime = startTime;
    }

    DateTime returnTime = duty.getActualCompletionTimestamp();

    // if duty completed time not found, get completion time from activities itself
    if (null == returnTime) {

      Optional<PilotActivity> lastActivity = activityService.getLatestActivity(activities);
      // Without a completion timestamp or any activity, no rest can be measured, so the report
      // time is returned with no rest added.
      if (!lastActivity.isPresent())  return duty.getActualReportTimestamp() == null ? duty.getExpectedReportTimestamp() : duty.getActualReportTimestamp();
      returnTime = lastActivity.get().getActualCompletionTime();
      if (null == returnTime) {
        returnTime = lastActivity.get().getExpectedCompletionTimestamp();
      }
    }

    totalDutyDuration = new Duration(dutyStartTime, returnTime);

    long hoursOnDuty = totalDutyDuration.getStandardHours();
    // each 12 hours on duty is one step in dutyToRestMap
    long indexInMap = Math.floorDiv(hoursOnDuty, 12L) >= 4 ? 4L : Math.floorDiv(hoursOnDuty, 12);

    // A return before the start gives negative hours. For example, -5 hours gives floorDiv(-5, 12)
    // = -1, which is reset to index 0 here.
    if (indexInMap < 0L || indexInMap > 4L) {
      log.warn("Invalid index calculated :{} :: Duty id : {}", indexInMap, duty.getId());
      indexInMap = 0L;
    }

    int hoursOfRest = DutyConstant.dutyToRestMap.get((int) indexInMap).intValue();
    // Temp pilots get TEMP_PILOT_REST_HOURS whatever the duty length, checked as of the return
    // time.
    boolean isTemp = erpService.isTemp(duty.getPilotId(), returnTime);
    if (isTemp) {
      hoursOfRest = (Integer) AllocationEnums.TEMP_PILOT_REST_HOURS.value();
    }
    return returnTime.plusHours(hoursOfRest);
  }

  /**
   * Away rest in milliseconds. activityToAwayRestMap holds minutes. A non-positive duration or
   * distance falls back to index 0.
   */
  @Override
  public long getRestTimeForAwayPilot(
      Long drivingDurationInMillis, Long drivingDistanceInMetres, PilotRole pilotRole) {
    if (drivingDurationInMillis <= 0 || drivingDistanceInMetres <= 0) {
      return DutyConstant.activityToAwayRestMap.get(0).intValue() * 60 * 1000L;
    }

    double distanceInKms = (double) drivingDistanceInMetres / (double) 1000;
    double tripHours = (double) drivingDurationInMillis / (double) (1000 * 60 * 60);

    int indexInMap = 0;

    // PRIMARY maps over 10 trip hours to 2, otherwise 335 km or more to 1, otherwise 0.
    // DOUBLE_DRIVER maps either threshold to 1. Any other role stays at 0. Example: a PRIMARY trip
    // of 8 hours and 400 km gives index 1.
    switch (pilotRole) {
      case PRIMARY:
        indexInMap = tripHours > 10.0 ? 2 : distanceInKms >= 335.0 ? 1 : 0;
        break;

      case DOUBLE_DRIVER:
        indexInMap = tripHours > 10.0 ? 1 : distanceInKms >= 335.0 ? 1 : 0;
    }
    int minutesOfRest = DutyConstant.activityToAwayRestMap.get(indexInMap).intValue();
    return minutesOfRest * 60 * 1000L;
  }

  /**
   * Each entry is keyed "startNodeId:endNodeId" and rated as a PRIMARY trip using the stored hop
   * duration and distance. Hashes with no stored hop produce no entry.
   */
  @Override
  public List<Pair<String, Long>> getRestTimeForPitstopPairs(List<String> queryStrings) {
    List<Pair<String, Long>> restTimeList = new LinkedList<>();
    Map<String, HopPolylineDto> hopPolylines =
        this.hopPolylineService.getByStartEndNodeHashIn(queryStrings, true);
    hopPolylines
        .values()
        .forEach(
            x ->
                restTimeList.add(
                    new Pair<>(
                        x.getStartNodeId().toString() + ":" + x.getEndNodeId().toString(),
                        getRestTimeForAwayPilot(x.getDeltaMillis(), x.getDistanceInMeters(), PilotRole.PRIMARY))));

    return restTimeList;
  }

  /**
   * Schedules the event for the execution timestamp. A SchedulerException is only logged, not
   * rethrown, and the info line is written even after a failure.
   */
  @Override
  public void createRestCompletionEvent(Long pilotDutyId, DateTime executionTimestamp) {
    RestCompletionEvent restCompletionEvent = new RestCompletionEvent(pilotDutyId);
    restCompletionEvent.setScheduledTimestamp(executionTimestamp);
    try {
      commandExecutor.command(restCompletionEvent, true);
    } catch (SchedulerException ex) {
      log.warn("Failed to schedule {} event {}", restCompletionEvent.getClass(), ex);
    }
    log.info("Scheduled event: {}", restCompletionEvent);
  }

  /**
   * Away rest for an arbitrary hop: duration from the two timestamps, distance from the stored
   * polyline looked up by the start/end node hash.
   */
  @Override
  public Long getRestTimeForAwayPilotAux(DateTime startTime, DateTime endTime, PilotRole pilotRole,
      NodeDto startNode, NodeDto endNode) {
    String hash = NodeHop.getStartEndNodeHash(startNode.getNodeType(), startNode.getNodeId(),
        endNode.getNodeType(), endNode.getNodeId());
    HopPolylineDto hop =
        hopPolylineService.getByStartEndNodeHashIn(Collections.singletonList(hash), true).get(hash);
    // Without a stored hop the distance is 0, which gives the smallest rest.
    Long distanceInMetres = null == hop || null == hop.getDistanceInMeters() ? 0L : hop.getDistanceInMeters();
    return getRestTimeForAwayPilot(endTime.getMillis() - startTime.getMillis(), distanceInMetres, pilotRole);
  }

  /**
   * Rest for a pilot back home, sized by the current round. The round runs from the activity after
   * the last return to the parent node up to the end of the final activity, and is mapped through
   * dutyToRestMap.
   */
  @Override
  public Long getRestTimeForHomePilotBasedOnRoundActivityDuration(PilotStateDTO pilot,
      Map<Long, List<DummyPilotActivity>> pilotIdToActivitiesMap) {
    // Copies the list so that sorting does not reorder the caller's map entry. A pilot with no
    // entry gets an empty list.
    List<DummyPilotActivity> activities = new ArrayList<>(
        pilotIdToActivitiesMap.getOrDefault(pilot.getId(), Collections.emptyList()));
    activities.sort(Comparator.comparing(DummyPilotActivity::getStartTime));
    // The round starts after the last activity (before the final one) that ended at the parent node.
    int roundStart = 0;
    // The final activity is excluded, so ending the round at the parent never starts a new round.
    // Example: with A, B and C where A ends at the parent, roundStart is 1, and the round spans
    // B's start to C's end.
    for (int i = 0; i < activities.size() - 1; i++) {
      DummyPilotActivity activity = activities.get(i);
      if (null != pilot.getParentNode()
          && pilot.getParentNode().equals(new NodeDto(activity.getEndNodeId(), activity.getEndNodeType()))) {
        roundStart = i + 1;
      }
    }
    // An empty list gives roundStart 0 >= size 0, so the round is 0 hours and gets the table's
    // first rest.
    long hoursOnRound = roundStart >= activities.size() ? 0L : new Duration(
        activities.get(roundStart).getStartTime(), activities.get(activities.size() - 1).getEndTime())
        .getStandardHours();
    // Same table as after a duty: each 12 hours is one step, capped at the last.
    long indexInMap = Math.max(0L, Math.min(4L, Math.floorDiv(hoursOnRound, 12L)));
    // Table values are hours, converted here to milliseconds.
    return DutyConstant.dutyToRestMap.get((int) indexInMap) * 60 * 60 * 1000L;
  }
}
