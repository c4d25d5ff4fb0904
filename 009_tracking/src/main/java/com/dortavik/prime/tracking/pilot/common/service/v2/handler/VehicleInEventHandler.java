/*
 * Connects vehicle in events to vehicle tracking. onEvent sets the system user in UserContext,
 * then passes the event to handleInEvent.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.handler;

import com.dortavik.prime.tracking.eda.framework.Handler;
import com.dortavik.prime.tracking.pilot.common.context.UserContext;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.VehicleTrackingService;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.VehicleInEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Hands VehicleInEvent to VehicleTrackingService under the system user.
 */
@Service
public class VehicleInEventHandler implements Handler<VehicleInEvent> {

  @Autowired
  private VehicleTrackingService vehicleTrackingService;

  @Override
  public void onEvent(final VehicleInEvent vehicleInEvent) {
    UserContext.setSystemUser();
    // This uses the same service as the arrival handler, but calls handleInEvent rather than
    // handleArrivalEvent.
    vehicleTrackingService.handleInEvent(vehicleInEvent);
  }
}
