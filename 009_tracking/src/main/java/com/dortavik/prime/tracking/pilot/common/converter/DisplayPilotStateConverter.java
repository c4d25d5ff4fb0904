/*
 * Chooses the pilot state shown for a cached pilot record. REST, LEAVE and the two waiting states
 * map straight across, and duty-sent or duty-accepted pilots show as LEAVE or REST depending on
 * the leave service's answer for the current time. A running pilot's display state comes from the
 * role on the first active plan of the pilot's latest in-progress activity, through
 * getInProgressStateUsingRole.
 */
package com.dortavik.prime.tracking.pilot.common.converter;

import com.dortavik.prime.tracking.pilot.common.enums.DisplayPilotState;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.LeaveService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;

import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * convert PilotCacheObject to Display pilot state
 */
@Component
public class DisplayPilotStateConverter {

  private static final Logger log = LoggerFactory.getLogger(DisplayPilotStateConverter.class);


  @Autowired
  private ActivityPlanService activityPlanService;

  @Autowired
  private ActivityService activityService;

  @Autowired
  private LeaveService leaveService;

  public DisplayPilotState getState(PilotCacheObject pilotCacheObject) {
    Long pilotId = pilotCacheObject.getPilotId();
    // A null pilot state throws NullPointerException here, because Java cannot switch on a null
    // enum.
    switch (pilotCacheObject.getPilotState()) {
      case REST:
        return DisplayPilotState.REST;
      case LEAVE:
        return DisplayPilotState.LEAVE;
      case DUTY_SENT:
      case DUTY_ACCEPTED:
        // Checked at the current time: a DUTY_SENT pilot who is on leave now shows LEAVE,
        // otherwise REST.
        boolean isPilotOnLeave = leaveService.isPilotOnLeave(DateTime.now(), pilotId);
        return (isPilotOnLeave) ? DisplayPilotState.LEAVE : DisplayPilotState.REST;
      case RUNNING:
        PilotActivity activity = activityService
            .getLatestActivityByPilotIdAndStatus(pilotId, ActivityStatus.IN_PROGRESS);
        // With no in-progress activity found, the mismatch is logged and the pilot still shows as
        // running on a trip rather than failing the call.
        if (activity == null) {
          log.error("Mismatch in pilot state for pilot id: {}", pilotCacheObject.getPilotId());
          return DisplayPilotState.RUNNING_ON_TRIP;
        }
        List<PilotActivityPlan> plans = activityPlanService
            .findAllActivePlanByPilotActivityId(activity.getId());
        // Only the first active plan decides the role; an empty plan list throws
        // IndexOutOfBoundsException.
        PilotRole pilotRole = plans.get(0).getPilotRole();

        return getInProgressStateUsingRole(pilotRole);
      case WAITING_AT_NODE:
      case VEHICLE_ASSIGNED:
        return DisplayPilotState.WAITING_AT_NODE;

      // Every state not listed above, including any added to the enum later, shows as REST.
      default:
        return DisplayPilotState.REST;
    }
  }

  private DisplayPilotState getInProgressStateUsingRole(PilotRole pilotRole) {
    switch (pilotRole) {
      case DRY_RUN:
        return DisplayPilotState.PILOT_DRY_RUN;
      case PRIMARY:
        return DisplayPilotState.RUNNING_ON_TRIP;
      case DOUBLE_DRIVER:
        return DisplayPilotState.DOUBLE_DRIVER;
      // A role other than these three raises PrimeException, so getState fails for that running
      // pilot.
      default:
        throw new PrimeException("Invalid pilot role.");
    }
  }
}
