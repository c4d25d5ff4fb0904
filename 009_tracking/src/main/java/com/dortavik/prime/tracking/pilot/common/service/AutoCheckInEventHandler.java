/*
 * Receives PilotAutoCheckInEvent through the event framework's Handler interface, sets the system
 * user on UserContext, and passes the event to DutyService.handleEvent.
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
public class AutoCheckInEventHandler implements Handler<PilotAutoCheckInEvent> {

  private static final Logger log = LoggerFactory.getLogger(AutoCheckInEventHandler.class);

  @Autowired
  private DutyService dutyService;

  @Override
  @Locks(@Lock(ns = LockNamespace.PILOT_AUTO_CHECK_IN, key = "#{#args[0].pilotId}"))
  public void onEvent(PilotAutoCheckInEvent event) {
    UserContext.setSystemUser();
    dutyService.handleEvent(event);
  }
}
