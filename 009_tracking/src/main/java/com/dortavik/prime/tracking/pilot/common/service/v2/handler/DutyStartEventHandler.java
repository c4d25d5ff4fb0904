/*
 * Passes duty-start events to the duty service's handleEvent after setting the system user, the
 * same service and method that the duty creation and end handlers call.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.handler;

import com.dortavik.prime.tracking.eda.framework.Handler;
import com.dortavik.prime.tracking.pilot.common.context.UserContext;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.DutyStartEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DutyStartEventHandler implements Handler<DutyStartEvent> {

  private static final Logger log = LoggerFactory.getLogger(DutyStartEventHandler.class);

  @Autowired
  private DutyService dutyService;

  @Override
  public void onEvent(final DutyStartEvent dutyStartEvent) {
    UserContext.setSystemUser();
    dutyService.handleEvent(dutyStartEvent);
  }
}
