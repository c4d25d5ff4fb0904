/*
 * Trip events that can trigger a client communication.
 */
package com.dortavik.prime.tracking.vehicle.common.enums;

public enum ClientCommunicationEventType {
    TRIP_START,
    NODE_IN,
    NODE_OUT,
    TRIP_CLOSURE,
    DELAY
}
