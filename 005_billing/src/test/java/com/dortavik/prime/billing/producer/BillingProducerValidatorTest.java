/*
 * Sets up BillingProducerValidator by hand, as the container would: it writes the private
 * topicAuthorization string by reflection and then calls init. validate is static yet sees keys
 * parsed on this instance, so init must fill state that the static call reads.
 */
package com.dortavik.prime.billing.producer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dortavik.prime.billing.constants.EventTopic;
import com.dortavik.prime.billing.dto.CreateTripBook;
import com.dortavik.prime.billing.dto.ContractUpdatePayload;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.Test;

public class BillingProducerValidatorTest {

  /**
   * ext.topic.authorization maps each key to a producer ("key-PRODUCER" joined by ':'); a key may
   * send only the payloads its producer is allowed to.
   */
  @Test
  public void authorizationKeysMapToProducers() throws Exception {
    BillingProducerValidator validator = new BillingProducerValidator();
    // Reflection fails with NoSuchFieldException if the private field is renamed.
    Field setting = BillingProducerValidator.class.getDeclaredField("topicAuthorization");
    setting.setAccessible(true);
    setting.set(validator, "k1-PRIME_TRACKING:k2-CMS");
    Method init = BillingProducerValidator.class.getDeclaredMethod("init");
    init.setAccessible(true);
    // init has to run after the setting is written, because it parses that string into the
    // key-to-producer mapping.
    init.invoke(validator);

    assertTrue(BillingProducerValidator
        .validate(EventTopic.PRIME_TRIP_BOOK_UPDATE, new CreateTripBook(), "k1"));
    // k2 belongs to CMS, which may not send CreateTripBook on this topic but may send
    // ContractUpdatePayload.
    assertFalse(BillingProducerValidator
        .validate(EventTopic.PRIME_TRIP_BOOK_UPDATE, new CreateTripBook(), "k2"));
    assertTrue(BillingProducerValidator
        .validate(EventTopic.PRIME_TRIP_BOOK_UPDATE, new ContractUpdatePayload(), "k2"));
    // An unconfigured key gives false rather than an exception.
    assertFalse(BillingProducerValidator
        .validate(EventTopic.PRIME_TRIP_BOOK_UPDATE, new CreateTripBook(), "unknown"));
  }
}
