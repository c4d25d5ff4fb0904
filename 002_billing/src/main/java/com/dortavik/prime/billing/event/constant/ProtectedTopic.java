package com.dortavik.prime.billing.event.constant;

// Add other protected topic names here
public enum ProtectedTopic {
    /**
     * The constant's name is used directly as the Kafka topic name.
     */
    REPLAY
}
