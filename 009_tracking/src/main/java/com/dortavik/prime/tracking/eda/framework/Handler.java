package com.dortavik.prime.tracking.eda.framework;

/**
 * Runs the work of one event type.
 */
public interface Handler<E extends Event> {

  void onEvent(E event);
}
