/*
 * Records XMPP messages and later stamps when each was received. save stores one log row per
 * message, and setDeliveryTime finds that row by message id and sets its received time, doing
 * nothing unless a matching row exists.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.pilot.common.model.mysql.XmppMessageLog;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.XmppMessageLogRepository;
import com.dortavik.prime.tracking.pilot.common.service.XmppMessageLogService;

import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class XmppMessageLogServiceImpl implements XmppMessageLogService {

  @Autowired XmppMessageLogRepository xmppMessageLogRepository;

  @Override
  public void save(Long userId, String messageId, String senderId, Map payload) {
    XmppMessageLog log = new XmppMessageLog(userId, messageId, senderId, payload);
    xmppMessageLogRepository.save(log);
  }

  @Override
  public void setDeliveryTime(String messageId) {
    if (messageId == null) {
      return;
    }
    // Strip the "dr2:" prefix to get the id the message was logged under
    messageId = messageId.replace("dr2:", "");
    // replace removes every "dr2:" occurrence, so "dr2:abc" becomes "abc"; if several rows share
    // the id, only the most recently sent one is updated.
    XmppMessageLog log = xmppMessageLogRepository.findTop1ByMessageIdOrderBySentDateTimeDesc(
        messageId);
    if (log != null) {
      log.setReceivedDateTime(new DateTime());
      xmppMessageLogRepository.save(log);
    }
  }
}
