/*
 * Passes pilot-in events whole to the activity service after setting the system user, under a lock
 * in the pilot-in namespace.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.handler;

import com.dortavik.prime.tracking.eda.framework.Handler;
import com.dortavik.prime.tracking.pilot.common.annotation.Lock;
import com.dortavik.prime.tracking.pilot.common.annotation.Locks;
import com.dortavik.prime.tracking.pilot.common.context.UserContext;
import com.dortavik.prime.tracking.pilot.common.enums.lockspace.LockNamespace;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.PilotInEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PilotInEventHandler implements Handler<PilotInEvent> {

  private static final Logger log = LoggerFactory.getLogger(PilotInEventHandler.class);

  private final ActivityService activityService;

  @Autowired
  public PilotInEventHandler(final ActivityService activityService) {
    this.activityService = activityService;
  }

  @Override
  @Locks(@Lock(ns = LockNamespace.PILOT_IN_EVENT, key = "#{#args[0].pilotId}"))
  public void onEvent(final PilotInEvent event) {
    UserContext.setSystemUser();
    activityService.handle(event);
  }
}
