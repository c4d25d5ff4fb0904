/*
 * Stops the replay listener container once it reports itself idle. At startup init hands this bean
 * to the container as its application event publisher, so events the Kafka container emits arrive
 * in publishEvent. These include the idle event fired after the configured interval without
 * records; every other event is only logged.
 */
package com.dortavik.prime.billing.event.eventpublisher;

import com.hazelcast.core.HazelcastInstance;
import com.dortavik.prime.billing.event.listenercontainer.ListenerContainer;
import com.dortavik.prime.billing.event.listenercontainer.ReplayTopicListenerContainer;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.event.ListenerContainerIdleEvent;
import org.springframework.stereotype.Component;

@Component
public class ReplayTopicEventPublisher implements ApplicationEventPublisher {

  private static final Logger log = LoggerFactory.getLogger(ReplayTopicEventPublisher.class);

  @Autowired
  @Qualifier(ReplayTopicListenerContainer.replayListenerContainerBeanName)
  private ListenerContainer listenerContainer;

  @Autowired private KafkaTemplate kafkaTemplate;
  @Autowired private HazelcastInstance hazelcastInstance;

  @PostConstruct
  private void init() {
    listenerContainer.registerEventPublisher(this);
  }

  @Override
  public void publishEvent(Object event) {
    log.info("[KAFKA] Received application event..");
    // Only the idle event acts; stop() itself checks whether the container is running, so a
    // repeated idle event is skipped there.
    if (event instanceof ListenerContainerIdleEvent) {
      log.info("[KAFKA] Received ListenerContainerIdleEvent application event..");
      listenerContainer.stop();
    }
  }
}
