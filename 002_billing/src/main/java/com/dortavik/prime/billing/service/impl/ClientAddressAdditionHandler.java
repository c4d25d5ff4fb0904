/*
 * Runs as a scheduled task that refreshes addresses for one client. call reads the "payload"
 * attribute from the current UserContext and takes its first comma-separated value. It passes that
 * value to updateAddressForClient with null and false, then returns an empty Response. The user
 * context must already hold the payload before call runs.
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

@Service("clientAddressAdditionHandler")
public class ClientAddressAdditionHandler implements ScheduleTaskHandler<Response> {

    private static final Logger log = LoggerFactory.getLogger(ClientAddressAdditionHandler.class);

    @Autowired
    private TripBookClientAddressService clientAddressService;

    @Override
    public Response call() throws Exception {
        log.info("Inside Client Address Addition Handler");
        UserContext context = UserContext.current();
        // If the attributes lack "payload", get returns null and the split below throws a
        // NullPointerException.
        Map<String, String> attributes = context.getAttributes();
        // the first comma-separated payload value is the client code
        String[] payloadParameter = attributes.get("payload").split(",");
        // For a payload "C123,X" only "C123" is used; later values are ignored.
        clientAddressService.updateAddressForClient(payloadParameter[0], null, false);
        return new Response();
    }
}
