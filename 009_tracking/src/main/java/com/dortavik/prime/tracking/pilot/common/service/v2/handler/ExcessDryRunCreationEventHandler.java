/*
 * Handles excess dry-run creation events by setting the system user and passing the event to the
 * activity service, under a lock in the dry-run creation namespace keyed on the event's pilotId. A
 * PilotDutyException from the service is logged and not rethrown.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.handler;

import com.dortavik.prime.tracking.eda.framework.Handler;
import com.dortavik.prime.tracking.pilot.common.annotation.Lock;
import com.dortavik.prime.tracking.pilot.common.annotation.Locks;
import com.dortavik.prime.tracking.pilot.common.context.UserContext;
import com.dortavik.prime.tracking.pilot.common.enums.lockspace.LockNamespace;
import com.dortavik.prime.tracking.pilot.common.exception.PilotDutyException;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.ExcessDryRunCreationEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExcessDryRunCreationEventHandler implements Handler<ExcessDryRunCreationEvent> {

  private static final Logger log = LoggerFactory.getLogger(ExcessDryRunCreationEventHandler.class);

  private final ActivityService activityService;

  @Autowired
  public ExcessDryRunCreationEventHandler(final ActivityService activityService) {
    this.activityService = activityService;
  }

  @Override
  @Locks(@Lock(ns = LockNamespace.DRY_RUN_CREATION, key = "#{#args[0].pilotId}"))
  public void onEvent(final ExcessDryRunCreationEvent event) {
    // Both steps sit inside the try, so a PilotDutyException from either one ends here.
    try {
      UserContext.setSystemUser();
      activityService.handle(event);
    } catch (PilotDutyException pde) {
      // The event and the exception's stack trace are logged at info, then the method returns
      // normally, so the caller sees no failure; other exception types still propagate.
      log.info("Pilot duty exception while handling ExcessDryRunCreationEvent {}", event, pde);
    }
  }
}
