package com.dortavik.prime.dataportal.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.dortavik.athena.utility.dto.BasePubSubDto;
import com.dortavik.prime.dataportal.common.publisher.SNSPublisherService;

import java.util.Collections;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class SNSPublisherServiceTest extends DataPortalTestBase {

  @Autowired
  SNSPublisherService snsPublisherService;

  // Job: publish an object as JSON in a timestamped envelope; the answer is SNS's message id.
  @Test
  public void publishSendsTheEnvelopeAndReturnsTheMessageId() {
    BasePubSubDto envelope = snsPublisherService.getBasePubSubtDtoBasedOnPublisher(
        Collections.singletonMap("k", "v"), "SOME_EVENT");
    assertEquals("{\"k\":\"v\"}", envelope.getMessage());
    assertNotNull(envelope.getEventTimestamp());

    String messageId = snsPublisherService.publish(TOPIC, envelope);

    assertEquals(1, SNS.getPublished().size());
    assertEquals(SNS.getPublished().get(0).getMessageId(), messageId);
    assertEquals("SOME_EVENT", publishedEnvelopes().get(0).get("eventType").asText());
    assertEquals("{\"k\":\"v\"}", publishedEnvelopes().get(0).get("message").asText());
    // The event time travels in the envelope JSON as epoch milliseconds, and it must equal the
    // millis of the timestamp stamped when the envelope was built.
    assertEquals(envelope.getEventTimestamp().getMillis(),
        publishedEnvelopes().get(0).get("eventTimestamp").asLong());
  }

  // Rule: a failed publish (SNS refuses it) returns null instead of throwing.
  @Test
  public void failedPublishReturnsNull() {
    assertNull(snsPublisherService.publish("", new BasePubSubDto()));
    assertEquals(0, SNS.getPublished().size());
  }
}
