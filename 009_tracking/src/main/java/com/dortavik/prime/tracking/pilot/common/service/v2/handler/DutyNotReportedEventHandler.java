/*
 * Routes duty-not-reported events to the pilot penalty service's handleEvent after setting the
 * system user, sharing that service with the not-accepted handler.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.handler;

import com.dortavik.prime.tracking.eda.framework.Handler;
import com.dortavik.prime.tracking.pilot.common.annotation.Lock;
import com.dortavik.prime.tracking.pilot.common.annotation.Locks;
import com.dortavik.prime.tracking.pilot.common.context.UserContext;
import com.dortavik.prime.tracking.pilot.common.enums.lockspace.LockNamespace;
import com.dortavik.prime.tracking.pilot.common.service.PilotPenaltyService;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.DutyNotReportedEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DutyNotReportedEventHandler implements Handler<DutyNotReportedEvent> {

  private static final Logger log = LoggerFactory.getLogger(DutyNotReportedEventHandler.class);

  @Autowired
  private PilotPenaltyService pilotPenaltyService;

  @Override
  @Locks(@Lock(ns = LockNamespace.DUTY_NOT_REPORTED_EVENT, key = "#{#args[0].pilotId}"))
  public void onEvent(final DutyNotReportedEvent event) {
    // The system user is set first, so the penalty service runs with it in context.
    UserContext.setSystemUser();
    pilotPenaltyService.handleEvent(event);
  }
}
