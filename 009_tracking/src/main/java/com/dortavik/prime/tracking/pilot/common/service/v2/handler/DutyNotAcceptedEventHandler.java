/*
 * Routes duty-not-accepted events to the pilot penalty service, which also receives the
 * not-reported events, after setting the system user in the context.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.handler;

import com.dortavik.prime.tracking.eda.framework.Handler;
import com.dortavik.prime.tracking.pilot.common.annotation.Lock;
import com.dortavik.prime.tracking.pilot.common.annotation.Locks;
import com.dortavik.prime.tracking.pilot.common.context.UserContext;
import com.dortavik.prime.tracking.pilot.common.enums.lockspace.LockNamespace;
import com.dortavik.prime.tracking.pilot.common.service.PilotPenaltyService;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.DutyNotAcceptedEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DutyNotAcceptedEventHandler implements Handler<DutyNotAcceptedEvent> {

  private static final Logger log = LoggerFactory.getLogger(DutyNotAcceptedEventHandler.class);

  private final PilotPenaltyService pilotPenaltyService;

  @Autowired
  public DutyNotAcceptedEventHandler(final PilotPenaltyService pilotPenaltyService) {
    this.pilotPenaltyService = pilotPenaltyService;
  }

  @Override
  @Locks(@Lock(ns = LockNamespace.DUTY_NOT_ACCEPTED_EVENT, key = "#{#args[0].pilotId}"))
  public void onEvent(final DutyNotAcceptedEvent event) {
    UserContext.setSystemUser();
    pilotPenaltyService.handleEvent(event);
  }
}
