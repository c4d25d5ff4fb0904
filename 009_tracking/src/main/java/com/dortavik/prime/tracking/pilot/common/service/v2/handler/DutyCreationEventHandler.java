/*
 * Handles duty-creation events by setting the system user and passing the event to the duty
 * service's handleEvent, the same entry point the duty start and end handlers use.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.handler;

import com.dortavik.prime.tracking.eda.framework.Handler;
import com.dortavik.prime.tracking.pilot.common.annotation.Lock;
import com.dortavik.prime.tracking.pilot.common.annotation.Locks;
import com.dortavik.prime.tracking.pilot.common.context.UserContext;
import com.dortavik.prime.tracking.pilot.common.enums.lockspace.LockNamespace;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.DutyCreationEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DutyCreationEventHandler implements Handler<DutyCreationEvent> {

  private static final Logger log = LoggerFactory.getLogger(DutyCreationEventHandler.class);

  private final DutyService dutyService;

  @Autowired
  public DutyCreationEventHandler(final DutyService dutyService) {
    this.dutyService = dutyService;
  }

  @Override
  @Locks(@Lock(ns = LockNamespace.DUTY_CREATION_EVENT, key = "#{#args[0].pilotId}"))
  public void onEvent(final DutyCreationEvent event) {
    UserContext.setSystemUser();
    dutyService.handleEvent(event);
  }
}
