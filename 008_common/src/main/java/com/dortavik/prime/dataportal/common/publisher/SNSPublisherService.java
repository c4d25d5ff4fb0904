/*
 * Contract for wrapping a payload in a timestamped pub/sub envelope and publishing it to a topic.
 */
package com.dortavik.prime.dataportal.common.publisher;

import com.dortavik.athena.utility.dto.BasePubSubDto;

public interface SNSPublisherService {

  String publish(String topicARN, BasePubSubDto message);

  BasePubSubDto getBasePubSubtDtoBasedOnPublisher(Object message, String eventType);
}
