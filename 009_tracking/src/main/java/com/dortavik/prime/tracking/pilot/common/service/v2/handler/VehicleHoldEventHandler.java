/*
 * Connects vehicle hold events to activity deletion. onEvent sets the system user in UserContext,
 * then passes the event unchanged to handleEvent.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.handler;

import com.dortavik.prime.tracking.eda.framework.Handler;
import com.dortavik.prime.tracking.pilot.common.context.UserContext;
import com.dortavik.prime.tracking.pilot.common.service.ActivityDeletionService;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.VehicleHoldEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Hands VehicleHoldEvent to ActivityDeletionService under the system user.
 */
@Service
public class VehicleHoldEventHandler implements Handler<VehicleHoldEvent> {

  @Autowired
  private ActivityDeletionService activityDeletionService;

  @Override
  public void onEvent(final VehicleHoldEvent vehicleHoldEvent) {
    UserContext.setSystemUser();
    // A hold goes to activity deletion, not to the VehicleTrackingService that the arrival and in
    // handlers call.
    activityDeletionService.handleEvent(vehicleHoldEvent);
  }
}
