/*
 * Every half hour, logs the current time and calls start on the listener container wired under the
 * qualifier "replayListener".
 */
package com.dortavik.prime.billing.schedule;

import com.dortavik.prime.billing.event.listenercontainer.ListenerContainer;

import lombok.extern.slf4j.Slf4j;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ReplayConsumerTask {

  @Autowired
  @Qualifier("replayListener")
  private ListenerContainer listenerContainer;

  /**
   * fixedRate counts from each run's start: 30 * 60 * 1000 = 1,800,000 ms. start is called every
   * time without checking the container's state.
   */
  @Scheduled(fixedRate = 30 * 60 * 1000)
  public void startReplayContainer() {
    DateTime currentTimestamp = DateTime.now();
    log.info("Starting replay container {}", currentTimestamp);
    listenerContainer.start();
  }
}
