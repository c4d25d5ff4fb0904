/*
 * Receives each TripConfirmationEvent from the event framework, sets the system user in
 * UserContext, then passes the same event object to the planning service.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.handler;

import com.dortavik.prime.tracking.eda.framework.Handler;
import com.dortavik.prime.tracking.pilot.common.context.UserContext;
import com.dortavik.prime.tracking.pilot.common.service.planning.PlanningExternalService;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.TripConfirmationEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Hands TripConfirmationEvent (a trip the pilot has not confirmed in time) to
 * PlanningExternalService under the system user.
 */
@Service
public class TripConfirmationEventHandler implements Handler<TripConfirmationEvent> {

  @Autowired
  private PlanningExternalService planningExternalService;

  @Override
  public void onEvent(final TripConfirmationEvent tripConfirmationEvent) {
    // This is set before the delegate call, so the planning work below runs under the system user.
    UserContext.setSystemUser();
    planningExternalService.handleTripConfirmationEvent(tripConfirmationEvent);
  }
}
