/*
 * Publishes a BasePubSubDto to an SNS topic as JSON when the publisher flag is on. Every failure
 * is logged and swallowed, so callers see null rather than an exception.
 */
package com.dortavik.prime.tracking.pilot.common.service.publisher.impl;

import com.amazonaws.services.sns.AmazonSNS;
import com.amazonaws.services.sns.model.PublishResult;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.athena.utility.dto.BasePubSubDto;
import com.dortavik.prime.tracking.pilot.common.service.publisher.SNSPublisherService;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class SNSPublisherServiceImpl implements SNSPublisherService {
  @Autowired
  AmazonSNS amazonSNS;
  /**
   * When false, publish sends nothing and returns null, so tests and environments can run without
   * SNS.
   */
  @Value("${prime.sns.publisher.enable}")
  private boolean snsPublisherEnable;
  @Autowired
  private ObjectMapper objectMapper;

  @Override
  public String publish(String topicArn, BasePubSubDto basePubSubDto) {
    try {
      // The flag is read on every call, so nothing is sent while it is off.
      if (snsPublisherEnable) {
        PublishResult result =
            amazonSNS.publish(topicArn, objectMapper.writeValueAsString(basePubSubDto));
        log.info("[SNS PUBLISHER] publish result is {}", result.toString());
        return result.getMessageId();
      } else {
        log.info("[SNS PUBLISHER] SNS publisher not enabled");
      }
    } catch (Exception e) {
      // Only the exception message is logged, not the stack trace.
      log.error("[SNS PUBLISHER] failed publishing event {}, error {}", basePubSubDto,
          e.getMessage());
    }
    // Null means "not published", whether because the publisher is disabled or because
    // serialization or publishing failed.
    return null;
  }
}
