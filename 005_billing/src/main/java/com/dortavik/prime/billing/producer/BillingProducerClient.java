/*
 * Publishes billing and trip-book messages to Kafka through one shared client. init must run once
 * with a KafkaTemplate before _getInstance returns anything but null, and later init calls are
 * ignored. send checks the auth string, then asks BillingProducerValidator to approve the topic,
 * message and auth, and only then calls doSend. doSend stamps the message, turns it into JSON with
 * a payload_type header, and sends it. The topicName argument is used only for validation: each
 * record goes to the PRIME_TRIP_BOOK_UPDATE topic on partition 0.
 */
package com.dortavik.prime.billing.producer;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.prime.billing.constants.EventPayload;
import com.dortavik.prime.billing.constants.EventProducer;
import com.dortavik.prime.billing.constants.EventTopic;
import com.dortavik.prime.billing.dto.BaseMessage;
import com.dortavik.prime.billing.dto.CloseTripBook;
import com.dortavik.prime.billing.dto.ContractUpdatePayload;
import com.dortavik.prime.billing.dto.CreateTripBook;
import com.dortavik.prime.billing.dto.DataUploadTriggerDto;
import com.dortavik.prime.billing.dto.DeleteTripBook;
import com.dortavik.prime.billing.dto.DocumentUploadTriggerDto;
import com.dortavik.prime.billing.dto.UpdateTripBook;

import lombok.extern.slf4j.Slf4j;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.joda.time.DateTime;
import org.springframework.kafka.core.KafkaTemplate;

/**
 * Lombok generates the static log field used for the info messages in send and doSend.
 */
@Slf4j
public class BillingProducerClient {

  /**
   * The Kafka template.
   */
  private KafkaTemplate<String, String> kafkaTemplate;

  /**
   * Holds null until init runs, and then the client built by the first init call.
   */
  private static BillingProducerClient _instance;

  /**
   * Instantiates a new Billing producer client.
   *
   * @param kafkaTemplate the kafka template
   */
  private BillingProducerClient(KafkaTemplate kafkaTemplate) {
    this.kafkaTemplate = kafkaTemplate;
  }

  /**
   * Returns the same template that doSend sends through.
   */
  public KafkaTemplate getKafkaTemplate() {
    return kafkaTemplate;
  }

  /**
   * Gets single instance of client.
   *
   * @return the instance
   */
  public static BillingProducerClient _getInstance() {
    // Returns null if init has not yet been called.
    return _instance;
  }

  /**
   * Init.
   *
   * @param kafkaTemplate the kafka template
   */
  public static synchronized void init(KafkaTemplate kafkaTemplate) {
    // The null check runs inside a synchronized static method, so two threads calling init at once
    // still build only one client. A later call with a different template leaves the first
    // template in place.
    if (_instance == null) {
      _instance = new BillingProducerClient(kafkaTemplate);
    }
  }

  /**
   * Send.
   *
   * @param topicName the topic name
   * @param baseMessage   the event payload
   * @param auth        the auth
   * @param producer    the event producer
   * @throws IllegalAccessException the illegal access exception
   */
  public void send(
      EventTopic topicName,
      BaseMessage baseMessage,
      String auth,
      EventProducer producer)
      throws IllegalAccessException {
    // Null or empty auth is rejected here with the checked exception. A whitespace-only string
    // passes this check and goes on to the validator.
    if (auth == null || auth.equalsIgnoreCase("")) {
      log.info("Access denied to this topic");
      throw new IllegalAccessException("Access denied to this topic");
    }
    // A validator refusal throws an unchecked RuntimeException, not IllegalAccessException, so
    // callers that catch only the checked exception will not see it.
    if (!BillingProducerValidator.validate(topicName, baseMessage, auth)) {
      log.info("Failed to validate event payload or topic.");
      throw new RuntimeException("Failed to validate event payload or topic.");
    }
    doSend(baseMessage,producer);
  }

  private void doSend(BaseMessage baseMessage, EventProducer eventProducer) {
    try {
      // A new mapper is built on each call. FAIL_ON_UNKNOWN_PROPERTIES affects only reading JSON,
      // so it does not change the writeValueAsString calls below.
      ObjectMapper om = new ObjectMapper();
      om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
      ProducerRecord<String, String> record = null;
      RecordHeaders headers = new RecordHeaders();
      RecordHeader header;
      // Types are tested in this order and the first match wins, so a subclass that matches two
      // branches takes the earlier one. Each branch sets the payload_type header to its enum name,
      // encoded with the platform default charset by getBytes().
      if (baseMessage instanceof ContractUpdatePayload) {
        ContractUpdatePayload contractUpdatePayload = (ContractUpdatePayload) baseMessage;
        header = new RecordHeader("payload_type", EventPayload.CONTRACT_UPDATE_PAYLOAD.name().getBytes());
        headers.add(header);
        // These setters change the caller's own object before it is serialized, so the JSON
        // carries them. Sending the same object twice overwrites createdAt and appId with the
        // newer values.
        contractUpdatePayload.setCreatedAt(DateTime.now().getMillis());
        contractUpdatePayload.setAppId(eventProducer.name());
        // The partition is fixed at 0, so the key, here the contract code, does not choose the
        // partition. Consumers still receive it as the record key.
        record = new ProducerRecord(
                EventTopic.PRIME_TRIP_BOOK_UPDATE.name(),
                0,
                contractUpdatePayload.getContractCode(),
                om.writeValueAsString(contractUpdatePayload),
                headers);
      } else if (baseMessage instanceof UpdateTripBook) {
        UpdateTripBook updateTripBook = (UpdateTripBook) baseMessage;
        header = new RecordHeader("payload_type", EventPayload.UPDATE_TRIP_BOOK.name().getBytes());
        headers.add(header);
        updateTripBook.setCreatedAt(DateTime.now().getMillis());
        updateTripBook.setAppId(eventProducer.name());
        // The key is journeyId.toString(). If journeyId is null, this throws a
        // NullPointerException, which the catch below wraps in a RuntimeException.
        record = new ProducerRecord(
                EventTopic.PRIME_TRIP_BOOK_UPDATE.name(),
                0,
                updateTripBook.getJourneyId().toString(),
                om.writeValueAsString(updateTripBook),
                headers);
      } else if (baseMessage instanceof CreateTripBook) {
        CreateTripBook createTripBook = (CreateTripBook) baseMessage;
        header = new RecordHeader("payload_type", EventPayload.CREATE_TRIP_BOOK.name().getBytes());
        headers.add(header);
        createTripBook.setCreatedAt(DateTime.now().getMillis());
        createTripBook.setAppId(eventProducer.name());
        // This is built the same way as the update branch; only the header value differs.
        record = new ProducerRecord(
                EventTopic.PRIME_TRIP_BOOK_UPDATE.name(),
                0,
                createTripBook.getJourneyId().toString(),
                om.writeValueAsString(createTripBook),
                headers);
      } else if (baseMessage instanceof DeleteTripBook) {
        DeleteTripBook deleteTripBook = (DeleteTripBook) baseMessage;
        header = new RecordHeader("payload_type", EventPayload.DELETE_TRIP_BOOK.name().getBytes());
        headers.add(header);
        deleteTripBook.setCreatedAt(DateTime.now().getMillis());
        deleteTripBook.setAppId(eventProducer.name());
        // Delete messages go to the same topic and partition, and consumers tell them apart only
        // by the payload_type header.
        record = new ProducerRecord(
                EventTopic.PRIME_TRIP_BOOK_UPDATE.name(),
                0,
                deleteTripBook.getJourneyId().toString(),
                om.writeValueAsString(deleteTripBook),
                headers);
      } else if (baseMessage instanceof CloseTripBook) {
        CloseTripBook closeTripBook = (CloseTripBook) baseMessage;
        header = new RecordHeader("payload_type", EventPayload.CLOSE_TRIP_BOOK.name().getBytes());
        headers.add(header);
        closeTripBook.setCreatedAt(DateTime.now().getMillis());
        closeTripBook.setAppId(eventProducer.name());
        record = new ProducerRecord(
                EventTopic.PRIME_TRIP_BOOK_UPDATE.name(),
                0,
                closeTripBook.getJourneyId().toString(),
                om.writeValueAsString(closeTripBook),
                headers);
      } else if (baseMessage instanceof DocumentUploadTriggerDto) {
        DocumentUploadTriggerDto documentUpload = (DocumentUploadTriggerDto) baseMessage;
        header = new RecordHeader("payload_type", EventPayload.DOCUMENT_UPLOAD.name().getBytes());
        headers.add(header);
        documentUpload.setCreatedAt(DateTime.now().getMillis());
        documentUpload.setAppId(eventProducer.name());
        // Document-upload triggers are also keyed by journey id on partition 0.
        record = new ProducerRecord(
                EventTopic.PRIME_TRIP_BOOK_UPDATE.name(),
                0,
                documentUpload.getJourneyId().toString(),
                om.writeValueAsString(documentUpload),
                headers);
      }else if (baseMessage instanceof DataUploadTriggerDto) {
        DataUploadTriggerDto dataUploadPayload = (DataUploadTriggerDto) baseMessage;
        header = new RecordHeader("payload_type", EventPayload.DATA_UPLOAD.name().getBytes());
        headers.add(header);
        dataUploadPayload.setCreatedAt(DateTime.now().getMillis());
        dataUploadPayload.setAppId(eventProducer.name());
        // Data-upload triggers follow the same pattern as the other branches, with the DATA_UPLOAD
        // header.
        record = new ProducerRecord(
                EventTopic.PRIME_TRIP_BOOK_UPDATE.name(),
                0,
                dataUploadPayload.getJourneyId().toString(),
                om.writeValueAsString(dataUploadPayload),
                headers);
      }
      // KafkaTemplate.send is asynchronous and its future is not awaited here. A broker failure
      // after the hand-off therefore does not reach the catch below.
      kafkaTemplate.send(record);
    } catch (Exception e) {
      // The full stack trace is logged at info level. The exception rethrown next carries only the
      // message text, not the original exception as its cause.
      log.info(e.getMessage(), e);
      throw new RuntimeException(
              "Error occoured while sending payload. e -> " + e.getMessage());
    }
  }

}
