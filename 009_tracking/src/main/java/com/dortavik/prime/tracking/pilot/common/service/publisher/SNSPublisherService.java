/*
 * Declares the contract for publishing a pub-sub DTO to a topic ARN.
 */
package com.dortavik.prime.tracking.pilot.common.service.publisher;

import com.dortavik.athena.utility.dto.BasePubSubDto;

public interface SNSPublisherService {
  String publish(String topicArn, BasePubSubDto basePubSubDto);
}
