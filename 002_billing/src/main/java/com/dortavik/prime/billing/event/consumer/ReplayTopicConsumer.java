/*
 * Sends messages parked on the replay topic back to the topic they came from. Each time partitions
 * are assigned, it seeks partition 0 of the replay topic to the start. It then skips records at or
 * after the window end set through the setter, and records whose key has no replay metadata. It
 * also skips records not later than the replay timestamp stored for that key. Republished records
 * carry a replay timestamp header; BaseConsumer uses it to spot a replay and to advance the stored
 * timestamp once processing succeeds.
 */
package com.dortavik.prime.billing.event.consumer;

import com.hazelcast.core.HazelcastInstance;
import com.dortavik.prime.billing.entity.mongo.ReplayLogKeyMetadata;
import com.dortavik.prime.billing.event.constant.Constants;
import com.dortavik.prime.billing.event.constant.ProtectedTopic;
import com.dortavik.prime.billing.repository.mongo.ReplayLogKeyMetadataRepository;

import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.listener.ConsumerSeekAware;
import org.springframework.kafka.listener.MessageListener;
import org.springframework.stereotype.Component;

@Component("replayConsumer")
public class ReplayTopicConsumer implements MessageListener<String, String>, ConsumerSeekAware {

    private static final Logger log = LoggerFactory.getLogger(ReplayTopicConsumer.class);

    /**
     * Exclusive upper bound on the record timestamps this run replays; onMessage unboxes it, so it
     * must be set before records arrive.
     */
    private Long runningTimeWindowEndTimestamp;

    @Autowired
    private ReplayLogKeyMetadataRepository replayLogKeyMetadataRepository;

    @Autowired
    private KafkaTemplate kafkaTemplate;

    @Autowired
    private HazelcastInstance hazelcastInstance;

    @Override
    public void onMessage(ConsumerRecord<String, String> data) {
        log.info("Consuming replay message - {}", data.value());

        // Verification of timestamp against the running timestamp so as to decide on what needs to be fetched for current run.
        if(data.timestamp() >= runningTimeWindowEndTimestamp){
            // Records at or after the window end are left for a later run: with an end of 5000, a
            // record stamped 5000 is skipped and one stamped 4999 goes on.
            return;
        }
        ReplayLogKeyMetadata metadata = replayLogKeyMetadataRepository.findByKey(data.key());
        // No metadata means no failure was recorded for this key, so there is nothing to replay.
        if(metadata == null){
            log.error("[WARN] Skipping replay of payload {} as no replay metadata present..", data.value());
            return;
        }
        // Records up to the last successfully replayed timestamp were already handled: if the
        // stored value is 1000, a record at 1000 is skipped and one at 1001 is replayed.
        if(data.timestamp() <= metadata.getTimestampOfMRS()){
            log.info("Skipping payload for key - {}", data.key());
            return;
        }
        replayMessage(data, metadata);
    }

    /**
     * This method republishes the message to original topic from where it had been fetched by the base consumer/consumer handlers so that it can be fetched their again
     * and processed.
     */
    private void replayMessage(ConsumerRecord<String, String> data, ReplayLogKeyMetadata metadata) {
        log.info("Republishing to original topic...");
        // The consumed record's headers are reused, so the headers it was parked with travel on to
        // the original topic.
        RecordHeaders headers = (RecordHeaders) data.headers();
        // Carries this replay record's own timestamp, which BaseConsumer saves as the key's
        // progress marker after a successful reprocess.
        RecordHeader timestampHeader = new RecordHeader(Constants.REPLAY_TIMESTAMP_HEADER_KEY, String.valueOf(data.timestamp()).getBytes());
        headers.add(timestampHeader);
        // Set by BaseConsumer before parking the record; the first value is taken as the
        // destination.
        RecordHeader originalTopicHeader = (RecordHeader) data.headers().headers(Constants.ORIGINAL_TOPIC_NAME).iterator().next();
        // Always sent to partition 0 of the original topic, keeping the key and payload unchanged.
        ProducerRecord<String, String> record = new ProducerRecord(new String(originalTopicHeader.value()), 0, data.key(), data.value(), headers);
        kafkaTemplate.send(record);
        log.info("Republished payload for key - {}. Payload - {}", data.key(), data.value());
    }

    /**
     * No callback is kept; seeking happens only on partition assignment.
     */
    @Override
    public void registerSeekCallback(ConsumerSeekCallback callback) {

    }

    /**
     * This method is utilized to set the offset position to beginning of partition which will be fetched at every run.
     */
    @Override
    public void onPartitionsAssigned(Map<org.apache.kafka.common.TopicPartition, Long> assignments, ConsumerSeekCallback callback) {
        // Rewinding on every assignment makes each run reread the whole replay partition, so the
        // window and the metadata checks, not consumer offsets, decide what is replayed.
        callback.seekToBeginning(ProtectedTopic.REPLAY.name(), 0);
    }

    @Override
    public void onIdleContainer(Map<org.apache.kafka.common.TopicPartition, Long> assignments, ConsumerSeekCallback callback) {

    }

    /**
     * Sets the window end that onMessage compares each record timestamp against.
     */
    public void setRunningTimeWindowEndTimestamp(Long runningTimeWindowEndTimestamp){
        this.runningTimeWindowEndTimestamp = runningTimeWindowEndTimestamp;
    }


}
