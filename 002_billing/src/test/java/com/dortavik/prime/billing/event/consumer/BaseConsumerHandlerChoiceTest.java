/*
 * Drives BaseConsumer.doProcessMessage directly with hand-built ConsumerRecords and no broker,
 * after registering anonymous ConsumerHandlers under payload types. One handler overrides only
 * handle(String) and the other only handle(String, Long). The test shows the consumer calls
 * whichever form a handler implements, passing the record timestamp to the second form. A record
 * whose type has no handler is passed over without error. A record with no payload_type header
 * throws.
 */
package com.dortavik.prime.billing.event.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dortavik.prime.billing.event.consumer.consumerhandler.ConsumerHandler;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.junit.Test;

/**
 * The consumer hands a message to the handler registered for its payload_type header, with the
 * record timestamp; handlers written for the payload alone get the payload alone.
 */
public class BaseConsumerHandlerChoiceTest {

  private static ConsumerRecord<String, String> record(String payloadType, String value, long timestamp) {
    // Uses the constructor that takes a timestamp; the checksum and the serialized key and value
    // sizes are zeros that play no part in dispatch.
    ConsumerRecord<String, String> record = new ConsumerRecord<>("PRIME_TRIP_BOOK_UPDATE", 0, 0L,
        timestamp, org.apache.kafka.common.record.TimestampType.CREATE_TIME, 0L, 0, 0, "key", value);
    record.headers().add(new RecordHeader("payload_type", payloadType.getBytes(StandardCharsets.UTF_8)));
    return record;
  }

  @Test
  public void handlerIsChosenByPayloadType() {
    List<String> seen = new ArrayList<>();
    BaseConsumer consumer = new BaseConsumer();
    // old form: payload only
    consumer.register(new ConsumerHandler() {
      @Override
      public void handle(String message) {
        seen.add("A:" + message);
      }
    }, "TEST_PAYLOAD_A");
    // new form: payload and record timestamp
    consumer.register(new ConsumerHandler() {
      @Override
      public void handle(String payload, Long messageTimestamp) {
        seen.add("B:" + payload + "@" + messageTimestamp);
      }
    }, "TEST_PAYLOAD_B");

    // The calls are made in this order, and seen records them in the same order.
    consumer.doProcessMessage(record("TEST_PAYLOAD_B", "{\"x\":2}", 1700000000000L));
    consumer.doProcessMessage(record("TEST_PAYLOAD_A", "{\"x\":1}", 5L));
    // No handler is registered for this type, so it adds nothing and seen ends with two entries.
    consumer.doProcessMessage(record("TEST_PAYLOAD_UNKNOWN", "{\"x\":3}", 6L));

    assertEquals(2, seen.size());
    // The record timestamp reaches the handler as the Long argument.
    assertEquals("B:{\"x\":2}@1700000000000", seen.get(0));
    assertEquals("A:{\"x\":1}", seen.get(1));
  }

  @Test(expected = RuntimeException.class)
  public void messageWithoutPayloadTypeIsRejected() {
    // This constructor attaches no headers, so the payload_type lookup finds nothing and the
    // consumer throws.
    ConsumerRecord<String, String> record = new ConsumerRecord<>("PRIME_TRIP_BOOK_UPDATE", 0, 0L, "key", "{}");
    new BaseConsumer().doProcessMessage(record);
  }
}
