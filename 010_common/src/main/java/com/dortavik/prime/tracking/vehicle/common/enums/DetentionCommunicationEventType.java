/*
 * Detention events that trigger a communication: start and end.
 */
package com.dortavik.prime.tracking.vehicle.common.enums;

public enum DetentionCommunicationEventType {
    DETENTION_START,
    DETENTION_END
}
