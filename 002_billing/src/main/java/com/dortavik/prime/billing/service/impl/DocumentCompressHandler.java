/*
 * Scheduled task handler that forwards a compression job to DocumentZipService, taking its taskId,
 * payload and milestone from the attributes of the current UserContext. The scheduler must have
 * filled that context before call runs; a missing attribute is passed on as null, and the returned
 * Response carries no data.
 */
package com.dortavik.prime.billing.service.impl;

import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.response.Response;
import com.dortavik.finance.service.scheduleTask.ScheduleTaskHandler;
import com.dortavik.prime.billing.service.DocumentZipService;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("documentCompressHandler")
public class DocumentCompressHandler implements ScheduleTaskHandler<Response> {

  private static final Logger log = LoggerFactory.getLogger(DocumentCompressHandler.class);

  @Autowired
  private DocumentZipService documentZipService;

  @Override
  public Response call() throws Exception {
    UserContext context = UserContext.current();
    Map<String, String> attributes = context.getAttributes();
    documentZipService.executeCompression(attributes.get("taskId"), attributes.get("payload"),
        attributes.get("milestone"));
    return new Response();
  }
}
