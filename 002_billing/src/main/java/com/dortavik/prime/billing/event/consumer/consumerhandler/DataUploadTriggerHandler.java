/*
 * Passes a data upload event to the trip book data update service, which does the updating. The
 * payload is read into a trigger object with unknown fields ignored. Any failure while reading or
 * applying it is logged and rethrown as a finance exception, and the success line is logged only
 * when both steps complete.
 */
package com.dortavik.prime.billing.event.consumer.consumerhandler;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.finance.exceptions.FinanceException;
import com.dortavik.prime.billing.constants.EventPayload;
import com.dortavik.prime.billing.dto.DataUploadTriggerDto;
import com.dortavik.prime.billing.event.consumer.BaseConsumer;
import com.dortavik.prime.billing.service.TripBookDataUpdateService;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataUploadTriggerHandler implements ConsumerHandler {

    private static final Logger log = LoggerFactory.getLogger(DataUploadTriggerHandler.class);

    @Autowired
    private BaseConsumer baseConsumer;
    @Autowired
    private TripBookDataUpdateService tripBookDataUpdateService;

    @PostConstruct
    private void init() {
        // Registered under the data upload payload name once injection is done.
        baseConsumer.register(this, EventPayload.DATA_UPLOAD.name());
    }

    @Override
    public void handle(String message) {
        log.info("Handling DataUpload payload.... - {}", message);
        ObjectMapper om = new ObjectMapper();
        om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try {
            DataUploadTriggerDto dataUpload = om.readValue(message, DataUploadTriggerDto.class);
            // This handler makes no checks of its own, so a message that is not valid JSON for the
            // trigger fails in the reader and ends in the catch below.
            tripBookDataUpdateService.updateOnDataUploadToolTrigger(dataUpload);
        } catch (Exception e) {
            log.error("Error occoured - {}", e);
            // Only the cause's message text is passed into the finance exception.
            throw new FinanceException("Exception in handling data upload tripbook event. Error - " + e.getMessage());
        }
        log.info("successfully handled data upload event - {}", message);
    }
}
