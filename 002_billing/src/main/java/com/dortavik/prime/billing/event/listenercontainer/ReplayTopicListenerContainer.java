/*
 * Builds and drives one Kafka container that reads the REPLAY topic one record at a time and hands
 * each record to the replay consumer. init creates the container once from configured properties
 * with auto-startup off, so it runs only after start() is called. start and stop coordinate
 * through a cluster-wide Hazelcast flag, and an instance starts its container only after claiming
 * that flag. stop also sets the consumer's running-window end to Long.MIN_VALUE and clears
 * skipRestAll on every replay metadata record.
 */
package com.dortavik.prime.billing.event.listenercontainer;

import com.hazelcast.core.HazelcastInstance;
import com.dortavik.prime.billing.entity.mongo.ReplayLogKeyMetadata;
import com.dortavik.prime.billing.event.constant.ProtectedTopic;
import com.dortavik.prime.billing.event.consumer.ReplayTopicConsumer;
import com.dortavik.prime.billing.repository.mongo.ReplayLogKeyMetadataRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.listener.AbstractMessageListenerContainer;
import org.springframework.kafka.listener.KafkaMessageListenerContainer;
import org.springframework.kafka.listener.MessageListener;
import org.springframework.kafka.listener.config.ContainerProperties;
import org.springframework.stereotype.Component;

@Component(ReplayTopicListenerContainer.replayListenerContainerBeanName)
public class ReplayTopicListenerContainer implements ListenerContainer {

  private static final Logger log = LoggerFactory.getLogger(ReplayTopicListenerContainer.class);

  public static final String replayListenerContainerBeanName = "replayListener";

  /**
   * Static, so all instances of this class share one container; init builds it only while it is
   * still null, and every other method assumes init has already run.
   */
  private static KafkaMessageListenerContainer<Integer, String> container;
  @Autowired
  @Qualifier("replayConsumer")
  private MessageListener replayConsumer;

  @Autowired
  private ReplayLogKeyMetadataRepository replayLogKeyMetadataRepository;

  @Autowired private HazelcastInstance hazelcastInstance;

  @Value("${consumer.concurrency.level}")
  private int consumerConcurrencyLevel;

  @Value("${consumer.poll.timeout.millis}")
  private int consumerPollTimeoutMillis;

  @Value("${bootstrap.servers.config}")
  private String bootstrapServersConfig;

  @Value("${enable.auto.commit.config}")
  private Boolean enableAutoCommitConfig;

  @Value("${auto.commit.interval.ms.config}")
  private int autoCommitIntervalMillis;

  @Value("${session.timeout.ms.config}")
  private int sessionTimeoutMillis;

  @Value("${group.id.config}")
  private String consumerGroupId;

  @Value("${auto.offset.reset.config}")
  private String autoOffsetReset;

  @Value("${max.poll.interval.ms.config}")
  private int maxPollInterval;

  @Value("${replay.idle.event.interval}")
  private long idleEventInterval;

  @PostConstruct
  private synchronized void init() {
    ContainerProperties containerProps = new ContainerProperties(ProtectedTopic.REPLAY.name());
    // After this many milliseconds without records the container publishes an idle event, which
    // the registered publisher turns into a stop().
    containerProps.setIdleEventInterval(idleEventInterval);
    // RECORD commits the offset after each record the listener handles.
    containerProps.setAckMode(AbstractMessageListenerContainer.AckMode.RECORD);
    containerProps.setMessageListener(replayConsumer);
    containerProps.setGroupId(consumerGroupId);
    if(container == null) {
      container = createContainer(containerProps);
      container.setBeanName(replayListenerContainerBeanName);
      // Left off so the container does not begin consuming with the application context; start()
      // is the only path here that runs it.
      container.setAutoStartup(false);
    }
  }

  private KafkaMessageListenerContainer<Integer, String> createContainer(
      ContainerProperties containerProps) {
    Map<String, Object> props = consumerProps();
    DefaultKafkaConsumerFactory<Integer, String> cf =
        new DefaultKafkaConsumerFactory(props);
    return new KafkaMessageListenerContainer<>(cf, containerProps);
  }

  private Map<String, Object> consumerProps() {

    Map<String, Object> props = new HashMap<>();
    props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServersConfig);
    props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, autoOffsetReset);
    props.put(ConsumerConfig.GROUP_ID_CONFIG, consumerGroupId);
    props.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, enableAutoCommitConfig);
    props.put(ConsumerConfig.AUTO_COMMIT_INTERVAL_MS_CONFIG, autoCommitIntervalMillis);
    props.put(ConsumerConfig.SESSION_TIMEOUT_MS_CONFIG, sessionTimeoutMillis);
    props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class);
    props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class);
    props.put(ConsumerConfig.MAX_POLL_INTERVAL_MS_CONFIG, maxPollInterval);
    // Each poll returns at most one record, so the listener receives records strictly one at a
    // time.
    props.put(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, 1);

    return props;
  }

  public void stop() {
    if(isRunning()) {
      log.info("Replay container stopping....");
      // Releases the cluster flag first, so start() on any instance can claim it again through the
      // replace(false, true) branch.
      hazelcastInstance.getMap("containerStartStopConfig").put("isRunning", false);
      ((ReplayTopicConsumer) replayConsumer).setRunningTimeWindowEndTimestamp(Long.MIN_VALUE);
      container.stop();
      // After the container stops, every replay metadata record is loaded and saved back with
      // skipRestAll cleared, so a later run begins with none of them set.
      List<ReplayLogKeyMetadata> replayLogKeyMetadataList = replayLogKeyMetadataRepository.findAll();
      replayLogKeyMetadataList.forEach(r -> r.setSkipRestAll(false));
      replayLogKeyMetadataRepository.saveAll(replayLogKeyMetadataList);
      log.info("Replay container stopped!");
    } else {
      log.info("Container already stopped! Skipping....");
    }
  }

  public void start() {
    try {
      if (!isRunning()) {
        // Claims the shared flag atomically: putIfAbsent returns null when no entry exists yet, as
        // on the first start anywhere. Otherwise replace succeeds only when the stored value is
        // false, as after stop(). If another instance holds true, both fail and this instance
        // stays idle.
        boolean acquired = hazelcastInstance.getMap("containerStartStopConfig").putIfAbsent("isRunning", true) == null
            || hazelcastInstance.getMap("containerStartStopConfig").replace("isRunning", false, true);
        if (!acquired) {
          log.info("Container already up in another instance! Skipping....");
        } else {
          ((ReplayTopicConsumer) replayConsumer)
              .setRunningTimeWindowEndTimestamp(DateTime.now().getMillis());
          // The consumer's window end is set to the start time before this. The flag is claimed
          // before the container starts; if starting throws, the flag is cleared again.
          try {
            container.start();
          } catch (RuntimeException e) {
            // Releasing the flag on failure keeps other instances from being locked out by a
            // container that never started.
            hazelcastInstance.getMap("containerStartStopConfig").put("isRunning", false);
            throw e;
          }
          log.info("Starting replay container....");
        }
      } else {
        log.info("Container is already running! Skipping....");
      }
    }catch (Exception e){
      // Any failure, including the one rethrown above, ends here and is only logged, so callers of
      // start() never see an exception.
      log.error("Error occoured while starting container. Error - {}", e);
    }
  }

  /**
   * Must run after init, since it configures the static container that init builds.
   */
  public void registerEventPublisher(ApplicationEventPublisher publisher){
    container.setApplicationEventPublisher(publisher);
  }

  public boolean isRunning() {
    // Reflects only this instance's container, not the Hazelcast flag, so another instance can be
    // running while this returns false.
    return container.isRunning();
  }
}
