/*
 * Handlers, retry limits and fallbacks are looked up by the event's exact runtime class, so a
 * subclass event needs its own entries. Retries run at once in the same call, with no delay. The
 * count lives on the event itself, so an event that arrives with retryCount 2 under a limit of 3
 * gets one attempt plus one retry.
 */
package com.dortavik.prime.tracking.eda.framework;

import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands an event to the handler registered for its class. A failing handler is run again up to
 * the retry limit of the event class (none when unset), then the event goes to the fallback
 * handler of its class; without a fallback the failure is thrown on.
 */
public class EventDispatcher {

  private static final Logger log = LoggerFactory.getLogger(EventDispatcher.class);

  private final Map<Class<? extends Event>, Handler<? extends Event>> handlers;
  private final Map<Class<? extends Event>, Integer> retryLimits;
  private final Map<Class<? extends Event>, FallbackHandler<? extends Event>> fallbackHandlers;

  public EventDispatcher(Map<Class<? extends Event>, Handler<? extends Event>> handlers,
      Map<Class<? extends Event>, Integer> retryLimits,
      Map<Class<? extends Event>, FallbackHandler<? extends Event>> fallbackHandlers) {
    this.handlers = handlers;
    // A null map means no limits or no fallbacks; the handler map is taken as given.
    this.retryLimits = null == retryLimits ? Collections.emptyMap() : retryLimits;
    this.fallbackHandlers = null == fallbackHandlers ? Collections.emptyMap() : fallbackHandlers;
  }

  @SuppressWarnings("unchecked")
  public void dispatch(Event event) {
    Handler<Event> handler = (Handler<Event>) handlers.get(event.getClass());
    // Checked before validity, so an unregistered class throws even when the event is invalid.
    if (null == handler) {
      throw new IllegalStateException("No handler registered for " + event.getClass().getName());
    }
    if (!event.isValid()) {
      log.info("Skipping invalid event {} key {}", event.getClass().getSimpleName(), event.getKey());
      return;
    }
    if (null == event.getRetryCount()) {
      event.setRetryCount(0);
    }
    // Unset means 0, so the handler gets one attempt only. With a limit of 2, a handler that
    // always fails runs three times while the count goes from 0 to 2, then the event reaches the
    // fallback.
    int retryLimit = retryLimits.getOrDefault(event.getClass(), 0);
    while (true) {
      try {
        handler.onEvent(event);
        return;
      } catch (Exception ex) {
        if (event.getRetryCount() < retryLimit) {
          log.warn("Handler failed for event {} key {}, retry {}", event.getClass().getSimpleName(),
              event.getKey(), event.getRetryCount() + 1, ex);
          event.setRetryCount(event.getRetryCount() + 1);
          continue;
        }
        FallbackHandler<Event> fallbackHandler =
            (FallbackHandler<Event>) fallbackHandlers.get(event.getClass());
        if (null == fallbackHandler) {
          // Without a fallback the exception of the last attempt goes to the caller; Errors are
          // not caught by this loop at all.
          throw ex;
        }
        log.warn("Handler failed for event {} key {}, handing it to the fallback",
            event.getClass().getSimpleName(), event.getKey(), ex);
        fallbackHandler.onFallback(event, ex);
        return;
      }
    }
  }
}
