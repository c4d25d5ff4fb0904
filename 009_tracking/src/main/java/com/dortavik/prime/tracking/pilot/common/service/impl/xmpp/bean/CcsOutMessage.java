package com.dortavik.prime.tracking.pilot.common.service.impl.xmpp.bean;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A downstream message sent to one device over FCM CCS (XMPP).
 */
@Getter
@Setter
@ToString
public class CcsOutMessage {

  /** Registration id of the device. */
  private String to;

  private String messageId;

  private Map<String, Object> dataPayload;

  private Map<String, String> notificationPayload;

  private Boolean deliveryReceiptRequested;

  public CcsOutMessage(String to, String messageId, Map<String, Object> dataPayload) {
    this.to = to;
    this.messageId = messageId;
    this.dataPayload = dataPayload;
  }
}
