/*
 * Connects the event framework to vehicle tracking. onEvent sets the system user in UserContext,
 * then calls handleArrivalEvent with the same event object.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.handler;

import com.dortavik.prime.tracking.eda.framework.Handler;
import com.dortavik.prime.tracking.pilot.common.context.UserContext;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.VehicleTrackingService;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.VehicleArrivingEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Hands VehicleArrivingEvent to VehicleTrackingService under the system user.
 */
@Service
public class VehicleArrivingEventHandler implements Handler<VehicleArrivingEvent> {

  @Autowired
  private VehicleTrackingService vehicleTrackingService;

  @Override
  public void onEvent(final VehicleArrivingEvent vehicleArrivingEvent) {
    // Order matters here: the context is set first, so the tracking call runs under the system
    // user.
    UserContext.setSystemUser();
    vehicleTrackingService.handleArrivalEvent(vehicleArrivingEvent);
  }
}
