/*
 * Publishes events to Amazon SNS in two steps. A payload object is first serialized into a
 * BasePubSubDto envelope that carries an event type and a timestamp. The whole envelope is then
 * serialized again and sent to a topic. Both steps log failures and return null instead of
 * throwing, so callers must check for null.
 */
package com.dortavik.prime.dataportal.common.publisher.impl;

import com.amazonaws.services.sns.AmazonSNS;
import com.amazonaws.services.sns.model.PublishResult;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.athena.utility.dto.BasePubSubDto;
import com.dortavik.prime.dataportal.common.publisher.SNSPublisherService;

import lombok.extern.slf4j.Slf4j;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class SNSPublisherServiceImpl implements SNSPublisherService {

  @Autowired
  AmazonSNS amazonSNS;

  @Autowired
  ObjectMapper objectMapper;

  @Override
  public String publish(String topicARN, BasePubSubDto basePubSubDto) {

    try {

      String snsMessageJSON = objectMapper.writeValueAsString(basePubSubDto);

      log.info("Pushing event sns Message json is {}", snsMessageJSON);

      PublishResult result = amazonSNS.publish(topicARN, snsMessageJSON);

      log.info("Result is : {}", result != null ? result.toString() : "");

      // The result is the SNS message id or null; any exception above, whether from serialization
      // or from SNS, is caught below and also gives null.
      return result != null ? result.getMessageId(): null;
    } catch (Exception e) {
      log.error("Failed to Send message to topic, error - {}", e);
      return null;
    }
  }

  @Override
  public BasePubSubDto getBasePubSubtDtoBasedOnPublisher(Object message, String eventType) {

    String snsMessageJSON;

    try {

      // The payload is stored in the envelope as a JSON string, so publish later encodes it as a
      // quoted string inside the outer JSON.
      snsMessageJSON = objectMapper.writeValueAsString(message);

    } catch (JsonProcessingException e) {

      log.info("Error while serializing Dto - {}", e);
      return null;
    }

    BasePubSubDto basePubSubDto = new BasePubSubDto();
    // The timestamp records when the envelope is built, not when it is published.
    basePubSubDto.setEventTimestamp(DateTime.now());
    basePubSubDto.setEventType(eventType);
    basePubSubDto.setMessage(snsMessageJSON);


    return  basePubSubDto;
  }
}
