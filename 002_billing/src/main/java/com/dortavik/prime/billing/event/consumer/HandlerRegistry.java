/*
 * Lets payload handlers register under a payload type name, which BaseConsumer uses to route
 * records.
 */
package com.dortavik.prime.billing.event.consumer;

import com.dortavik.prime.billing.event.consumer.consumerhandler.ConsumerHandler;

public interface HandlerRegistry {

    public void register(ConsumerHandler consumerHandler, String payloadClass);

}
