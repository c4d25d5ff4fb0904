package com.dortavik.prime.tracking.pilot.common.service;

import java.util.Map;

/**
 * The xmpp message log service, implemented by XmppMessageLogServiceImpl.
 */
public interface XmppMessageLogService {
  void save(Long userId, String messageId, String senderId, Map payload);
  void setDeliveryTime(String messageId);
}
