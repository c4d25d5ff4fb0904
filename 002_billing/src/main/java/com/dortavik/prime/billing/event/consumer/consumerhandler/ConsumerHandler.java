package com.dortavik.prime.billing.event.consumer.consumerhandler;

/**
 * Contract for event handlers; each one registers itself by payload name.
 * A handler implements one of the two forms: the consumer calls the one with the message's record
 * timestamp, which by default hands the payload alone to the other.
 */
public interface ConsumerHandler {

    public default void handle(String message) {
        handle(message, null);
    }

    public default void handle(String payload, Long messageTimestamp) {
        handle(payload);
    }
}
