/*
 * Posts a map of contactNumber and message as the request body to the URL built from
 * NotificationConfig, through the RestTemplate qualified for a 10s timeout. When sending is off it
 * only logs.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.pilot.common.config.NotificationConfig;
import com.dortavik.prime.tracking.pilot.common.service.SmsService;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Sends SMS through the notification service (notification.root.url plus notification.sms.api)
 * when notification.sms.enable is set. A failed send is only logged.
 */
@Slf4j
@Service
public class SmsServiceImpl implements SmsService {

  @Autowired
  private NotificationConfig notificationConfig;

  @Autowired
  @Qualifier("restTemplate_with_10s_timeout")
  private RestTemplate restTemplate;

  @Override
  public void sendSms(String phoneNumber, String message) {
    // Boolean.TRUE.equals treats a null smsEnable as off, so an unset flag neither sends nor
    // throws.
    if (!Boolean.TRUE.equals(notificationConfig.smsEnable)) {
      log.info("SMS disabled, not sent to {}: {}", phoneNumber, message);
      return;
    }
    Map<String, String> request = new HashMap<>();
    request.put("contactNumber", phoneNumber);
    request.put("message", message);
    try {
      // The response body is read as Object and dropped. RestTemplate's errors, including the
      // exception it raises for a 4xx or 5xx status, are caught below, so the caller never sees a
      // failed send.
      restTemplate.postForEntity(notificationConfig.rootUrl + notificationConfig.smsApi, request,
          Object.class);
    } catch (Exception e) {
      // With one placeholder and the exception last, SLF4J fills in the number and logs the stack
      // trace.
      log.error("SMS to {} failed", phoneNumber, e);
    }
  }
}
