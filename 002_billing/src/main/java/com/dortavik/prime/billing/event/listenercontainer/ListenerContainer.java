/*
 * Contract for a startable, stoppable listener container that reports its state and accepts a
 * publisher for its events.
 */
package com.dortavik.prime.billing.event.listenercontainer;

import org.springframework.context.ApplicationEventPublisher;

public interface ListenerContainer {

  void stop();

  void start();

  boolean isRunning();

  void registerEventPublisher(ApplicationEventPublisher publisher);
}
