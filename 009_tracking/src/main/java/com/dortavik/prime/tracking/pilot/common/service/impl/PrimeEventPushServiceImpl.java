/*
 * Sends an event as an HTTP POST to a given URL through AsyncRestTemplate and returns immediately
 * without waiting for the reply. The outcome is handled only in a callback that logs the response
 * body on success, or logs the event and the exception on failure, using the logging helper to
 * render objects. The async flag is written only to the log and does not change how the call is
 * made.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.common.dto.events.PrimeBaseEvent;
import com.dortavik.prime.tracking.pilot.common.service.LoggingHelperService;
import com.dortavik.prime.tracking.pilot.common.service.PrimeEventPushService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.util.concurrent.ListenableFutureCallback;
import org.springframework.web.client.AsyncRestTemplate;

@Service
public class PrimeEventPushServiceImpl implements PrimeEventPushService {

  private static final Logger log = LoggerFactory.getLogger(PrimeEventPushServiceImpl.class);

  @Autowired
  private AsyncRestTemplate asyncRestTemplate;

  @Autowired
  private LoggingHelperService logService;

  @Override
  public void postEventAsync(String url, PrimeBaseEvent event, boolean async) {
    log.info("Sending event {} with async {}", event, async);
    // The reply body is read as a PrimeBaseEvent, so the endpoint's response must convert to that
    // type or the future completes with a failure.
    ListenableFuture<ResponseEntity<PrimeBaseEvent>> responseEntityListenableFuture =
        asyncRestTemplate.postForEntity(url, new HttpEntity<>(event), PrimeBaseEvent.class);
    // The callback runs when the request completes. The caller gets no result, and failures are
    // not rethrown to it, so a lost event shows up only in the logs.
    responseEntityListenableFuture.addCallback(new ListenableFutureCallback<ResponseEntity<PrimeBaseEvent>>()
    {
      @Override
      public void onFailure(Throwable throwable) {
        // The event is logged again on failure so the payload that could not be delivered can be
        // recovered from the logs.
        log.info("Could not push event: {}", logService.getJson(event));
        log.info("Request failed!!", throwable);
      }

      @Override
      public void onSuccess(ResponseEntity<PrimeBaseEvent> primeBaseEventResponseEntity) {
        log.info("Return object : {}", logService.getJson(primeBaseEventResponseEntity.getBody()));
      }
    });
  }
}
