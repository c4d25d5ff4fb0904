package com.dortavik.prime.tracking.eda.framework;

/**
 * Takes over an event whose handler failed (after any retries), with the failure.
 */
public interface FallbackHandler<E extends Event> {

  void onFallback(E event, Exception exception);
}
