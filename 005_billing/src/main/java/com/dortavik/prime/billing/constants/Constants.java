/*
 * Shared string constant naming the message header that carries the payload type.
 */
package com.dortavik.prime.billing.constants;

public class Constants {
    public static final String PAYLOAD_TYPE_HEADER_KEY = "payload_type";
}
