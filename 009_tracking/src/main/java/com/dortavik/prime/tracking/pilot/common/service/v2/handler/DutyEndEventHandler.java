/*
 * Passes duty-end events to the duty service after setting the system user; the service's
 * handleEvent also receives the start and creation events.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.handler;

import com.dortavik.prime.tracking.eda.framework.Handler;
import com.dortavik.prime.tracking.pilot.common.context.UserContext;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.DutyEndEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DutyEndEventHandler implements Handler<DutyEndEvent> {

  private static final Logger log = LoggerFactory.getLogger(DutyEndEventHandler.class);

  @Autowired
  private DutyService dutyService;

  @Override
  public void onEvent(final DutyEndEvent dutyEndEvent) {
    UserContext.setSystemUser();
    dutyService.handleEvent(dutyEndEvent);
  }
}
