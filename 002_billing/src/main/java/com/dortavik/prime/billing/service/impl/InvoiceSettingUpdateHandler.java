/*
 * Runs as a scheduled-task handler that reads the comma-separated "payload" attribute from the
 * current UserContext, passes its first two fields to the client address service's
 * updateAddressForClient with the flag set to true, and returns an empty Response.
 */
package com.dortavik.prime.billing.service.impl;

import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.response.Response;
import com.dortavik.finance.service.scheduleTask.ScheduleTaskHandler;
import com.dortavik.prime.billing.service.TripBookClientAddressService;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("invoiceSettingUpdateHandler")
public class InvoiceSettingUpdateHandler implements ScheduleTaskHandler<Response> {
  private static final Logger log = LoggerFactory.getLogger(InvoiceSettingUpdateHandler.class);

  @Autowired
  private TripBookClientAddressService clientAddressService;

  @Override
  public Response call() throws Exception {
    log.info("Inside Invoice Setting Update Handler");
    UserContext context = UserContext.current();
    Map<String, String> attributes = context.getAttributes();
    // The payload must hold at least two comma-separated values. With fewer, reading index 1
    // throws ArrayIndexOutOfBoundsException, and a missing payload attribute throws
    // NullPointerException. Example: "A,B" passes A and B.
    String payloadParameter[] = attributes.get("payload").split(",");
    clientAddressService.updateAddressForClient(payloadParameter[0], payloadParameter[1], true);
    return new Response();
  }

}
