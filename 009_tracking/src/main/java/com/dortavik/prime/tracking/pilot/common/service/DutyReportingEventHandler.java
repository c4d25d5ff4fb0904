/*
 * Handles each duty-reporting event under a lock in the duty-reporting namespace, keyed by the
 * event's pilot id. Inside that lock it switches to the system user and hands the event to the
 * duty service.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.eda.framework.Handler;
import com.dortavik.prime.tracking.pilot.common.annotation.Lock;
import com.dortavik.prime.tracking.pilot.common.annotation.Locks;
import com.dortavik.prime.tracking.pilot.common.context.UserContext;
import com.dortavik.prime.tracking.pilot.common.enums.lockspace.LockNamespace;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DutyReportingEventHandler implements Handler<DutyReportingEvent> {

  private final static Logger log = LoggerFactory.getLogger(DutyReportingEventHandler.class);

  @Autowired
  private DutyService dutyService;

  @Override
  @Locks({
      @Lock(ns = LockNamespace.DUTY_REPORTING_EVENT, key = "#{#args[0].pilotId}")
  })
  public void onEvent(DutyReportingEvent event) {
    // Sets the user context to the system user before delegating, so the service call below runs
    // under that user.
    UserContext.setSystemUser();
    dutyService.handleEvent(event);
  }
}
