/*
 * Passes leave-start events to the leave service's handleEvent after setting the system user; the
 * leave-end handler calls the same method.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.handler;

import com.dortavik.prime.tracking.eda.framework.Handler;
import com.dortavik.prime.tracking.pilot.common.context.UserContext;
import com.dortavik.prime.tracking.pilot.common.service.LeaveService;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.LeaveStartEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LeaveStartEventHandler implements Handler<LeaveStartEvent> {

  private static final Logger log = LoggerFactory.getLogger(LeaveStartEventHandler.class);

  @Autowired
  private LeaveService leaveService;

  @Override
  public void onEvent(final LeaveStartEvent leaveStartEvent) {
    // The system user goes into the context before the leave service runs, so the service call
    // sees it.
    UserContext.setSystemUser();
    leaveService.handleEvent(leaveStartEvent);
  }
}
