/*
 * Performs duty actions on a pilot's behalf by calling
 * DutyActionService.updatePilotActionFromSystem with the system user. autoCompletePlannedActivity
 * derives start and end times from vehicle tracking of the first and last active plans. It asks
 * ChronosService whether the vehicle's and pilot's GPS sources match, then starts and ends the
 * activity. autoCompletePreviousVehicleActivities finds older IN_PROGRESS activities on the same
 * vehicle and closes them with the current time through autoCloseActivities. DutyActionService is
 * injected with @Lazy, so Spring resolves it on first use.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.enums.HistoryTriggerSource;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidActionException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.ChronosService;
import com.dortavik.prime.tracking.pilot.common.service.DutyActionService;
import com.dortavik.prime.tracking.pilot.common.service.DutyAutoActionService;
import com.dortavik.prime.tracking.pilot.common.service.PseActionLogService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTrackingTriggerService;
import com.dortavik.prime.tracking.pilot.common.util.Constants;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class DutyAutoActionServiceImpl implements DutyAutoActionService {

  private static final Logger log = LoggerFactory.getLogger(DutyAutoActionServiceImpl.class);

  @Autowired
  private ActivityService activityService;

  @Autowired
  @Lazy
  private DutyActionService dutyActionService;

  @Autowired
  private PseActionLogService pseActionLogService;

  @Autowired
  private ActivityPlanService activityPlanService;

  @Autowired
  private VehicleTrackingTriggerService vehicleTrackingTriggerService;

  @Autowired
  private ChronosService chronosService;

  /**
   * Returns false if there is no activity or vehicle number, no active plans, no actual out time
   * for the first plan, or no GPS match. Otherwise the result is whether the activity ended
   * COMPLETED. The list order of the plans decides which plan is treated as the start and which as
   * the end.
   */
  @Override
  public boolean autoCompletePlannedActivity(PilotActivity activity) throws InvalidActionException {
    if (null == activity || null == activity.getVehicleNumber()) {
      return false;
    }
    // Could be cases when piloActivityPlan is not there
    List<PilotActivityPlan> plans = activityPlanService
        .findAllActivePlanByPilotActivityId(activity.getId());
    if (CollectionUtils.isEmpty(plans)) {
      return false;
    }

    // Plans without a tracking id are left out of the lookup. A start plan with no id therefore
    // finds nothing in the map and returns false below.
    List<Long> vntIds = plans.stream().filter(x -> x.getVehicleNodeTrackingId() != null).map
        (x -> x.getVehicleNodeTrackingId()).collect(Collectors.toList());
    List<VehicleNodeTrackingDto> vntDto = vehicleTrackingTriggerService.getVehicleTrackingInfo(vntIds);
    Map<Long, VehicleNodeTrackingDto> vntMap = vntDto.stream().collect(Collectors.toMap(x -> x
        .getId(), x -> x));

    PilotActivityPlan startNode = plans.get(0);
    PilotActivityPlan endNode = plans.get(plans.size() - 1);
    // Autocomplete when gpsSource of vehicle and pilot matches, ATD of first location to ATA of
    // last location
    DateTime startTime = null;
    DateTime endTime = null;
    if (vntMap.get(startNode.getVehicleNodeTrackingId()) == null ||
        vntMap.get(startNode.getVehicleNodeTrackingId()).getActualOutTimestamp() == null) {
      return false;
    }
    startTime = vntMap.get(startNode.getVehicleNodeTrackingId()).getActualOutTimestamp();
    // When the last location has no actual arrival yet, the activity is closed up to the current
    // time.
    if (vntMap.get(endNode.getVehicleNodeTrackingId()) == null ||
        vntMap.get(endNode.getVehicleNodeTrackingId()).getActualInTimestamp() == null) {
      endTime = DateTime.now();
    } else {
      endTime = vntMap.get(endNode.getVehicleNodeTrackingId()).getActualInTimestamp();
    }

    // The pilot's GPS source is addressed as "DORTAVIK_PILOT:" plus the pilot id. Any status other
    // than "MATCHED" leaves the activity untouched.
    String vehiclePilotStatus = chronosService.matchGpsSources(activity.getVehicleNumber(),
        "DORTAVIK_PILOT:" + activity.getPilotId(), startTime, endTime);

    if (!vehiclePilotStatus.equals("MATCHED")) {
      return false;
    }
    // The activity is reloaded after starting, because the object passed in still says PLANNED.
    // autoActivityEnd would return false for it.
    autoActivityStart(activity, startTime, HistoryTriggerSource.PSE);
    return autoActivityEnd(activityService.getById(activity.getId()), endTime,
        HistoryTriggerSource.PSE, Boolean.FALSE);
  }

  /**
   * Acts only on PLANNED activities. It uses the first active plan's tracking id and the
   * activity's start node with a hard update. It returns true once the update call returns,
   * without re-reading the status.
   */
  @Override
  public boolean autoActivityStart(PilotActivity activity, DateTime startTime,
      HistoryTriggerSource triggerSource)
      throws InvalidActionException {
    if (activity.getActivityStatus() != ActivityStatus.PLANNED) {
      return false;
    }
    List<PilotActivityPlan> activityPlans =
        activityPlanService.findAllActivePlanByPilotActivityId(activity.getId());
    if (CollectionUtils.isEmpty(activityPlans)) {
      log.info("No active plans for activityId {}", activity.getId());
      return false;
    }
    PilotActivityPlan startPlan = activityPlans.get(0);
    dutyActionService
        .updatePilotActionFromSystem(activity.getPilotDutyId(), activity.getId(),
            startPlan.getVehicleNodeTrackingId(), PilotDutyActionType.ACTIVITY_START, startTime,
            triggerSource,
            activity.getStartNodeId(), activity.getStartNodeType(), true, Constants.SYSTEM_USER, "",
            "Action on behalf of pilot for not doing Trip Start");
    return true;
  }

  /**
   * Acts only on IN_PROGRESS activities and uses the highest-sequence plan. The result comes from
   * re-reading the activity, so it is true only if the update actually left it COMPLETED.
   */
  @Override
  public boolean autoActivityEnd(PilotActivity activity, DateTime endTime,
      HistoryTriggerSource triggerSource, Boolean hardUpdate)
      throws InvalidActionException {
    if (activity.getActivityStatus() != ActivityStatus.IN_PROGRESS) {
      return false;
    }
    log.info("Auto activity end trigger for pilotActivityId {}", activity.getId());
    PilotActivityPlan plan =
        activityPlanService.getMaxSequencePlanForActivityId(activity.getId());
    dutyActionService
        .updatePilotActionFromSystem(activity.getPilotDutyId(), activity.getId(),
            plan.getVehicleNodeTrackingId(), PilotDutyActionType.ACTIVITY_END, endTime,
            triggerSource,
            activity.getEndNodeId(), activity.getEndNodeType(), hardUpdate, Constants.SYSTEM_USER, "",
            "Action on behalf of pilot for not doing Trip End");
    return ActivityStatus.COMPLETED
        .equals(activityService.getById(activity.getId()).getActivityStatus());
  }

  @Override
  public void autoCloseActivities(List<PilotActivity> activities) {
    // Each activity ends at the current time. An InvalidActionException on one is printed and the
    // loop moves on, while any other exception stops it.
    for (PilotActivity pa : activities) {
      try {
        autoActivityEnd(pa, DateTime.now(), HistoryTriggerSource.PSE, Boolean.FALSE);
      } catch (InvalidActionException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void autoCompletePreviousVehicleActivities(List<PilotActivity> recentlyStartedActivities) {
    if (!CollectionUtils.isEmpty(recentlyStartedActivities)) {
      for (PilotActivity activity : recentlyStartedActivities) {
        if (activity.getVehicleNumber() == null) {
          continue;
        }
        // Looks for IN_PROGRESS activities on the same vehicle that started between 24 hours ago
        // and 10 minutes before this activity. For example, if this activity started at 12:00, one
        // that started at 11:55 stays open.
        List<PilotActivity> openActivities = activityService
            .getActivitiesByVehicleNumberAndActualStartTimeBetweenAndStatusIn(
                activity.getVehicleNumber(), DateTime.now().minusHours(24),
                activity.getActualStartTimestamp().minusMinutes(10),
                Arrays.asList(ActivityStatus.IN_PROGRESS));
        // The activity itself is removed in case it falls inside the window.
        openActivities = openActivities.stream()
            .filter(x -> !x.getId().equals(activity.getId())).collect(Collectors.toList());

        autoCloseActivities(openActivities);
      }
    }
  }
}
