package com.dortavik.prime.billing.event.consumer;

import com.hazelcast.core.HazelcastInstance;
import com.dortavik.prime.billing.entity.mongo.ReplayLogKeyMetadata;
import com.dortavik.prime.billing.event.constant.Constants;
import com.dortavik.prime.billing.event.constant.ProtectedTopic;
import com.dortavik.prime.billing.event.consumer.consumerhandler.ConsumerHandler;
import com.dortavik.prime.billing.repository.mongo.ReplayLogKeyMetadataRepository;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("baseConsumer")
public class BaseConsumer implements HandlerRegistry{

    private static final Logger log = LoggerFactory.getLogger(BaseConsumer.class);

    /**
     * Static, so every instance shares one registry; registering the same payload type again
     * replaces the earlier handler.
     */
    private static Map<String, ConsumerHandler> payloadToHandler = new HashMap<>(0);

    @Autowired
    private ReplayLogKeyMetadataRepository replayLogKeyMetadataRepository;

    @Autowired
    private KafkaTemplate kafkaTemplate;

    @Autowired
    private HazelcastInstance hazelcastInstance;

    @Override
    public void register(ConsumerHandler consumerHandler, String payloadClass){
        payloadToHandler.put(payloadClass, consumerHandler);
    }


    @KafkaListener(topics = "PRIME_TRIP_BOOK_UPDATE", groupId = "primebilling")
    @Transactional
    public void onMessage(ConsumerRecord<String, String> data) {
        log.info("Received message - {}", data.value());
        // Metadata exists for a key once one of its messages has failed. Until then messages are
        // processed directly; afterwards new messages for the key go to the replay topic behind
        // the failed one.
        ReplayLogKeyMetadata metadata = replayLogKeyMetadataRepository.findByKey(data.key());

        // If no replay metadata present for the key, simply process the payload. Otherwise, it should have been a replayed message.
        if(metadata == null){
            processMessage(data);
        } else{
            RecordHeaders recordHeaders = (RecordHeaders) data.headers();
            // Only ReplayTopicConsumer adds this header, so its presence marks a message coming
            // back from replay.
            Iterator<Header> replayTimestampItr = recordHeaders.headers(Constants.REPLAY_TIMESTAMP_HEADER_KEY).iterator();
            if(replayTimestampItr.hasNext()){
                processReplayedMessage(data, metadata, (RecordHeader) replayTimestampItr.next());
            } else{
                publishToReplay(data);
            }
        }
    }

    /**
     * Wraps the main routine to process and handle exceptions thrown
     */
    public void processMessage(ConsumerRecord<String, String> data){
        try {
            doProcessMessage(data);
        } catch (Exception e) {
            log.error("Process Message Exception e -> {}", e);
            log.error("Exception occoured in processing payload {}.", data.value());
            // The exception message can be null; it is stored as is in the key's metadata.
            handleError(data, e.getMessage());
        }
    }

    /**
     * Main routine to process the message. It passes the payload to the appropriate payload handler, implementing ConsumerHandler, registered for its payload type.
     * pre-requisite: the published message must carry a payload_type header naming the payload type.
     * Here we check the header attribute for payload_type and process accordingly.
     */
    public void doProcessMessage(ConsumerRecord<String, String> data){
        log.info("Processing message....");
        RecordHeaders headers = (RecordHeaders) data.headers();
        Iterator<Header> headerItr = headers.headers("payload_type").iterator();
        if(!headerItr.hasNext()){
            log.error("Unable to fetch payload information in header of payload - {}", data.value());
            throw new RuntimeException("Unable to fetch payload information in header");
        }
        // Decoded with the platform default charset; the result must equal a registered
        // payloadClass string.
        String handlerClass = new String(headerItr.next().value());
        ConsumerHandler handler = payloadToHandler.get(handlerClass);
        if(handler == null){
            // Returns normally, so an unknown type writes no replay metadata and is not replayed.
            log.info("Skipping unknown payload. No handler found for it...");
            return;
        }
        handler.handle(data.value(), data.timestamp());
    }

    /**
     * Routine to process replayed data. On success the replay timestamp is recorded in the metadata; on failure
     * the metadata is flagged so that the rest of the messages for the key are skipped.
     */
    public void processReplayedMessage(ConsumerRecord<String, String> data, ReplayLogKeyMetadata metadata, RecordHeader replayTimestampHeader){
        // Once one replayed message fails, every later replayed message for this key is dropped
        // here.
        if(metadata.getSkipRestAll()){
            log.info("Skipping message as per skip rest flag....");
            return;
        }
        try{
            log.info("Processing replayed message....");
            doProcessMessage(data);
            // The header holds a record timestamp as decimal text, e.g. "1700000000000" becomes
            // 1700000000000L. Non-numeric text throws inside this try and sets the skip flag.
            metadata.setTimestampOfMRS(Long.valueOf(new String(replayTimestampHeader.value())));
            metadata.setStackTrace(null); //Unsetting stack trace
            replayLogKeyMetadataRepository.save(metadata);
        }
        catch(Exception e){
            log.error("Replay Process Message Exception e -> {}", e);
            log.error("Exception occoured in processing replay payload {}.", data.value());
            // A failed replay is not republished; it only sets the flag.
            metadata.setSkipRestAll(true);
            replayLogKeyMetadataRepository.save(metadata);
        }
    }

    /**
     * Exception handler which handles the exceptions thrown during processing. It saves replay metadata for
     * the key of the failed message and publishes the message to the replay topic.
     */
    public void handleError(ConsumerRecord<String, String> data, String errorMessage){
        // Metadata is saved before publishing, so later messages for this key find it in onMessage
        // and are diverted to replay.
        replayLogKeyMetadataRepository.save(new ReplayLogKeyMetadata(data.key(), errorMessage));
        publishToReplay(data);
        log.info("Successfully published to replay. Log {}", data.value());
    }

    /**
     * Publishes payload to replay topic.
     */
    private void publishToReplay(ConsumerRecord<String, String> data) {
        log.info("Publishing message to replay topic....");
        RecordHeaders headers = (RecordHeaders) data.headers();
        // ReplayTopicConsumer reads this header to route the message back to its source.
        RecordHeader originalTopicHeader = new RecordHeader(Constants.ORIGINAL_TOPIC_NAME, data.topic().getBytes());
        headers.add(originalTopicHeader);
        // Always partition 0, the only partition ReplayTopicConsumer rewinds. The consumed
        // headers, including payload_type, are reused in place.
        ProducerRecord<String, String> record = new ProducerRecord(ProtectedTopic.REPLAY.name(), 0, data.key(), data.value(), headers);
        kafkaTemplate.send(record);
        log.info("Successfully sent to replay topic.");
    }
}
