package com.dortavik.prime.billing.event.consumer.consumerhandler;

/**
 * Contract for event handlers; each one registers itself by payload name.
 */
public interface ConsumerHandler {

    public void handle(String message);
}
