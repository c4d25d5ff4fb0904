package com.dortavik.prime.tracking.pilot.common.service.v2.handler.fallback;

import com.dortavik.prime.tracking.eda.framework.Event;
import com.dortavik.prime.tracking.eda.framework.FallbackHandler;
import com.dortavik.prime.tracking.pilot.common.service.v2.EmailHelperService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Shared fallback of the event types registered in EventDispatcherConfig: the failure of the
 * handler is logged and reported by the job-failure mail.
 */
@Service
public class DefaultEventFallbackHandler implements FallbackHandler<Event> {

  private static final Logger log = LoggerFactory.getLogger(DefaultEventFallbackHandler.class);

  @Autowired
  private EmailHelperService emailHelperService;

  @Override
  public void onFallback(final Event event, final Exception exception) {
    log.error("Event {} key {} failed after {} retries", event.getClass().getSimpleName(),
        event.getKey(), event.getRetryCount(), exception);
    emailHelperService.sendJobFailureMail(exception, event);
  }
}
