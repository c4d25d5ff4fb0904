/*
 * String keys shared by the Kafka consumers: header names used for replay bookkeeping and names
 * for the container start and stop configuration.
 */
package com.dortavik.prime.billing.event.constant;

public class Constants {

    /**
     * Kafka Replay Constants
     */
    public static final String REPLAY_TIMESTAMP_HEADER_KEY = "replay_timestamp";
    /**
     * Header holding the topic a record first came from, so the replay consumer can send it back
     * there.
     */
    public static final String ORIGINAL_TOPIC_NAME = "original_topic_name";


    /**
     * Container Bean Startup/Shutdown Constants
     */

    public static final String containerStartStopConfig = "containerStartStopConfig";
    public static final String containerIsRunningMapKey = "isRunning";
}
