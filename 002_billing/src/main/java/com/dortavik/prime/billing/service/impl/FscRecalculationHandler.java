/*
 * Runs as a scheduled task that reads a JSON payload from the current user context's attributes,
 * turns it into an InvoiceStatusUpdateDTO, and asks InvoiceService to recalculate the listed trip
 * books using the given status. It returns an empty Response once the recalculation call
 * completes.
 */
package com.dortavik.prime.billing.service.impl;

import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.response.Response;
import com.dortavik.finance.service.scheduleTask.ScheduleTaskHandler;
import com.dortavik.prime.billing.dto.InvoiceStatusUpdateDTO;
import com.dortavik.prime.billing.service.InvoiceService;

import java.util.Map;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("fscRecalculationHandler")
public class FscRecalculationHandler implements ScheduleTaskHandler<Response> {

  private static final Logger log = LoggerFactory.getLogger(FscRecalculationHandler.class);

  @Autowired private InvoiceService invoiceService;

  @Override
  public Response call() throws Exception {
    final UserContext context = UserContext.current();
    Map<String, String> attributes = context.getAttributes();
    // The payload is read from the context bound to the running task, under the attribute key
    // "payload".
    String payload = attributes.get("payload");

    ObjectMapper objectMapper = new ObjectMapper();
    // Unknown JSON fields are ignored, so a payload with extra properties still maps onto the DTO.
    objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    // Parse errors are not caught here; they propagate out of call through its throws clause.
    InvoiceStatusUpdateDTO invoiceStatusUpdateDTO =
        objectMapper.readValue(payload, InvoiceStatusUpdateDTO.class);
    invoiceService.triggerRecalculation(
        invoiceStatusUpdateDTO.getTripBookIds(), invoiceStatusUpdateDTO.getTripBookStatus());
    return new Response();
  }
}
