/*
 * Forwards rest-completion events to the payout event generator's handle method after setting the
 * system user, the same path that cashbook debit events take.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.handler;

import com.dortavik.prime.tracking.eda.framework.Handler;
import com.dortavik.prime.tracking.pilot.common.context.UserContext;
import com.dortavik.prime.tracking.pilot.common.service.events.PayoutEventGenerator;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.RestCompletionEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RestCompletionEventHandler implements Handler<RestCompletionEvent> {

  @Autowired
  private PayoutEventGenerator eventGenerator;

  @Override
  public void onEvent(RestCompletionEvent event) {
    UserContext.setSystemUser();
    eventGenerator.handle(event);
  }
}
