/*
 * Contract for sending a billing message outward; implementations may fail on JSON serialization.
 */
package com.dortavik.prime.billing.event.producer;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.dortavik.prime.billing.dto.BaseMessage;

public interface IPublisher {

  void publish(BaseMessage baseMessage) throws JsonProcessingException;
}
