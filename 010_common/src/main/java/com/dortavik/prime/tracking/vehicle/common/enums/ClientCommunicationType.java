/*
 * Channels a client communication can go out on.
 */
package com.dortavik.prime.tracking.vehicle.common.enums;

public enum ClientCommunicationType {
    SMS,
    EMAIL,
    WHATSAPP
}
