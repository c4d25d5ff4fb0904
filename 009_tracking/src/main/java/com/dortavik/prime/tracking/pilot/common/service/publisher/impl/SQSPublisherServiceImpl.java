/*
 * Sends messages to SQS as Jackson-serialized JSON bodies over the shared AmazonSQS client.
 * publishMessage always targets the queue configured in placementAssurancePilotEventsQueueEndpoint
 * and lets errors reach the caller. publishMessageForQueue targets a queue URL chosen by the
 * caller, honours the publisherEnable flag, and logs failures instead of throwing them.
 */
package com.dortavik.prime.tracking.pilot.common.service.publisher.impl;

import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageResult;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.athena.utility.dto.BasePubSubDto;
import com.dortavik.prime.tracking.pilot.common.dto.Message;
import com.dortavik.prime.tracking.pilot.common.service.publisher.SQSPublisherService;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class SQSPublisherServiceImpl implements SQSPublisherService {

	@Autowired
	private ObjectMapper objectMapper;

	@Value("${placement.assurance.pilot.events.queue.endpoint}")
	private String placementAssurancePilotEventsQueueEndpoint;

	/**
	 * Only publishMessageForQueue reads this flag; publishMessage sends whatever its value.
	 */
	@Value("${sqs.publisher.enable}")
	private Boolean publisherEnable;

	@Autowired
	private AmazonSQS sqsClient;

	@Override
	public void publishMessage(Message message, String messageGroupId) throws Exception {

		// A null message, or one without a message type, is skipped with no log and no error.
		if (null != message && null != message.getMessageType()) {
			String messageJson = objectMapper.writeValueAsString(message);
			SendMessageRequest sendMessageRequest = new SendMessageRequest();
			sendMessageRequest.setMessageBody(messageJson);
			// The destination comes from configuration, so every message sent by this method lands
			// on the same queue.
			sendMessageRequest.setQueueUrl(placementAssurancePilotEventsQueueEndpoint);
			SendMessageResult result = sqsClient.sendMessage(sendMessageRequest);
			// The messageGroupId argument is only logged here; it is never set on the request.
			log.info("[SQS PUBLISHER] [{}] messageId : {}, message : {}, messageGroupId {}", message.getMessageType(),
					result, message, messageGroupId);
		}
	}

	@Override
	public void publishMessageForQueue(BasePubSubDto message, String queueUrl) {
		// A null message or a null or empty queueUrl does nothing at all, not even a log line.
		if (message != null && !StringUtils.isEmpty(queueUrl)) {
			// Serialization and send exceptions are caught below and logged with the stack trace,
			// so the caller never learns of them.
			try {
				// Unboxes the Boolean field; if the property yields null, the resulting exception
				// is caught and logged like any other failure.
				if (publisherEnable) {
					String messageJson = objectMapper.writeValueAsString(message);
					SendMessageRequest sendMessageRequest = new SendMessageRequest();
					sendMessageRequest.setMessageBody(messageJson);
					sendMessageRequest.setQueueUrl(queueUrl);
					log.info("Publishing message:{}", messageJson);
					SendMessageResult result = sqsClient.sendMessage(sendMessageRequest);
					// Both outcomes are only logged; the result is not returned to the caller.
					if (null != result) {
						log.info("Success in publishing message : {}", result);
					} else {
						log.info("Failure in publishing message");
					}
				} else {
					log.info("Publisher disabled");
				}
			} catch (Exception e) {
				log.error("Error experienced while publishing message: {}, to {}", message, queueUrl, e);
			}
		}
	}
}
