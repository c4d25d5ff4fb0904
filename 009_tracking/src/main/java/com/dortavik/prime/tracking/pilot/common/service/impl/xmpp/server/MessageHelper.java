/*
 * Turns a CcsOutMessage into the JSON string that CcsClient wraps in a gcm element, using one
 * shared static ObjectMapper.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl.xmpp.server;

import com.dortavik.prime.tracking.pilot.common.service.impl.xmpp.bean.CcsOutMessage;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the JSON body of a CCS downstream message (the content of the gcm element).
 */
public final class MessageHelper {

  /**
   * An ObjectMapper that is not reconfigured can be shared across threads, so one instance serves
   * all callers.
   */
  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  private MessageHelper() {}

  public static String createJsonOutMessage(CcsOutMessage outMessage) {
    // LinkedHashMap keeps the keys in insertion order, so to and message_id come first in the
    // output.
    Map<String, Object> message = new LinkedHashMap<>();
    // to and message_id are always written, as null if unset. The optional fields below are left
    // out when null, so a message with only a data payload becomes
    // {"to":…,"message_id":…,"data":{…}}.
    message.put("to", outMessage.getTo());
    message.put("message_id", outMessage.getMessageId());
    if (null != outMessage.getDataPayload()) {
      message.put("data", outMessage.getDataPayload());
    }
    if (null != outMessage.getNotificationPayload()) {
      message.put("notification", outMessage.getNotificationPayload());
    }
    if (null != outMessage.getDeliveryReceiptRequested()) {
      message.put("delivery_receipt_requested", outMessage.getDeliveryReceiptRequested());
    }
    try {
      return OBJECT_MAPPER.writeValueAsString(message);
    } catch (JsonProcessingException e) {
      // A serialization failure surfaces as an unchecked IllegalArgumentException that names the
      // message id.
      throw new IllegalArgumentException("Cannot write CCS message " + outMessage.getMessageId(), e);
    }
  }
}
