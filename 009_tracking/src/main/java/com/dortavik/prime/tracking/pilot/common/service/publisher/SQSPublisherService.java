/*
 * Declares two ways to send messages to SQS: one to a fixed events queue, one to any
 * caller-supplied queue URL.
 */
package com.dortavik.prime.tracking.pilot.common.service.publisher;

import com.dortavik.athena.utility.dto.BasePubSubDto;
import com.dortavik.prime.tracking.pilot.common.dto.Message;

public interface SQSPublisherService {
  /**
   * Implementations may throw, so callers must handle failures of this path themselves.
   */
  void publishMessage(Message message, String waybillNumber) throws Exception;
  public void publishMessageForQueue(BasePubSubDto message, String queueUrl);
}
