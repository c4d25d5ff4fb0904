/*
 * Serializes a CreateNotePayload to JSON and sends it to the configured invoicing change-log topic
 * through Kafka, tagged with a payload_type header naming the CREATE_NOTE constant. publish
 * rejects a null message, matches the payload type, serializes it and builds the record, and only
 * then sends; any other type raises PrimeBillingException and nothing is sent. Every record goes
 * to partition 0, keyed by the component id.
 */
package com.dortavik.prime.billing.event.producer;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.prime.billing.dto.BaseMessage;
import com.dortavik.prime.billing.dto.CreateNotePayload;
import com.dortavik.prime.billing.enums.InvoicingEventPayload;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Component;

/**
 * The explicit bean name lets injection points choose this class among the IPublisher beans.
 */
@Component("InvoiceUpdatesPublisher")
public class InvoiceUpdatesPublisher implements IPublisher{

  private static final Logger log = LoggerFactory.getLogger(InvoiceUpdatesPublisher.class);

  @Autowired
  private KafkaTemplate kafkaTemplate;

  @Value("${invoicing.change-log.update.topic}")
  private String invoicingTopic;

  @Override
  public void publish(BaseMessage baseMessage)
      throws JsonProcessingException {

    if (baseMessage == null) {
      throw new PrimeBillingException("Base message cannot be empty!");
    }
    log.info("Publishing message to invoicing topic....");
    ProducerRecord<String, String> record;
    ObjectMapper om = new ObjectMapper();
    om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    RecordHeaders headers = new RecordHeaders();
    try {
      if (baseMessage instanceof CreateNotePayload) {
        headers.add(new RecordHeader("payload_type", InvoicingEventPayload.CREATE_NOTE.name().getBytes()));
        CreateNotePayload createNotePayload =
            (CreateNotePayload) baseMessage;
        log.info("Sending CreateNotePayload event to invoicing for cnbook {}", createNotePayload.getComponentId());
        // A fixed partition 0 puts all note events on one partition, so they are kept in send
        // order whatever their key.
        record = new ProducerRecord<>(invoicingTopic, 0,
            createNotePayload.getComponentId(),
            om.writeValueAsString(createNotePayload), headers);
      }
      else {
        throw new PrimeBillingException(
            "Unsupported payload type in invoice publisher.");
      }
    } catch (Exception e) {
      log.error("Error in publishing invoice update event.. Error - {}", e);
      // Rethrowing the same exception keeps its original type for callers after the log line.
      throw e;
    }
    kafkaTemplate.send(record);
    // Logged once the record is handed to the template; this method does not wait for the broker's
    // acknowledgement.
    log.info("Successfully sent message to invoicing topic.");
  }
}
