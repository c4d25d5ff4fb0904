/*
 * Hands IVR events to the IVR service after setting the system user, under a lock in the IVR
 * namespace keyed on the event's pilotDutyId, so the key is per pilot duty rather than per pilot.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.handler;

import com.dortavik.prime.tracking.eda.framework.Handler;
import com.dortavik.prime.tracking.pilot.common.annotation.Lock;
import com.dortavik.prime.tracking.pilot.common.annotation.Locks;
import com.dortavik.prime.tracking.pilot.common.context.UserContext;
import com.dortavik.prime.tracking.pilot.common.enums.lockspace.LockNamespace;
import com.dortavik.prime.tracking.pilot.common.service.IvrService;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.IvrEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class IvrEventHandler implements Handler<IvrEvent> {

  private static final Logger log = LoggerFactory.getLogger(IvrEventHandler.class);

  private final IvrService ivrService;

  /**
   * With a single constructor and no annotation, Spring still injects the service through it.
   */
  public IvrEventHandler(final IvrService ivrService) {
    this.ivrService = ivrService;
  }

  @Override
  @Locks(@Lock(ns = LockNamespace.IVR_EVENT, key = "#{#args[0].pilotDutyId}"))
  public void onEvent(final IvrEvent event) {
    UserContext.setSystemUser();
    ivrService.handleEvent(event);
  }
}
