/*
 * Serializes an FscRecalculationPayload to JSON and sends it through Kafka to the configured
 * internal event topic. publish rejects a null message, adds a payload_type header naming the
 * FSC_RECALCULATION constant, picks a partition from the trip book id, and only then hands the
 * record to the template. Any other message type raises PrimeBillingException before a record is
 * built, so nothing is sent.
 */
package com.dortavik.prime.billing.event.producer;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.prime.billing.dto.BaseMessage;
import com.dortavik.prime.billing.dto.FscRecalculationPayload;
import com.dortavik.prime.billing.enums.InternalEventPayload;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Service;

@Service
public class InternalEventPublisher implements IPublisher {

  private static final Logger log = LoggerFactory.getLogger(InternalEventPublisher.class);

  @Autowired
  private KafkaTemplate kafkaTemplate;

  @Value("${prime.billing.internal.event.topic}")
  private String internalEventTopic;

  /**
   * Must be positive, because getPartition divides by it; a zero count makes floorMod throw
   * ArithmeticException.
   */
  @Value("${prime.billing.internal.event.topic.partitions}")
  private Integer internalEventTopicPartitions;

  @Override
  public void publish(BaseMessage baseMessage) throws JsonProcessingException {

    if (baseMessage == null) {
      throw new PrimeBillingException("Base message cannot be empty!");
    }
    log.info("Publishing message to internal event topic....");
    ProducerRecord<String, String> record;
    ObjectMapper om = new ObjectMapper();
    om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    RecordHeaders headers = new RecordHeaders();
    try {
      // Only this payload type is supported; the header value is the enum constant's name encoded
      // with the platform default charset.
      if (baseMessage instanceof FscRecalculationPayload) {
        headers.add(
            new RecordHeader("payload_type",
                InternalEventPayload.FSC_RECALCULATION.name().getBytes()));
        FscRecalculationPayload payload = (FscRecalculationPayload) baseMessage;
        log.info("Sending FscRecalculation event to for trip book {}", payload.getTripBookId());
        // Using the trip book id as both key and partition source sends every event for one trip
        // book to the same partition, keeping their order.
        record = new ProducerRecord<>(internalEventTopic,
            getPartition(payload.getTripBookId()),
            payload.getTripBookId()
                .toString(), om.writeValueAsString(payload),
            headers);
      } else {
        throw new PrimeBillingException(
            "Unsupported payload type in internal events publisher.");
      }
    } catch (Exception e) {
      log.error("Error in publishing internal event.. Error - {}", e);
      // The caught exception is rethrown unchanged after logging, so callers see the original
      // JsonProcessingException or PrimeBillingException.
      throw e;
    }
    // Sending sits outside the try, so failures raised by the template are not logged by the catch
    // above.
    kafkaTemplate.send(record);
  }

  /**
   * floorMod keeps the result in 0 to partitions minus one even for negative hashes: with 3
   * partitions, hash 7 gives 1 and hash -7 gives 2, where % would give -1.
   */
  private int getPartition(Long value) {
    return Math.floorMod(value.hashCode(), internalEventTopicPartitions);
  }

}
