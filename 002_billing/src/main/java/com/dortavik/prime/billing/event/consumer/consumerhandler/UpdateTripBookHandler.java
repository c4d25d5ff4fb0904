/*
 * Hands a trip update event to the trip book data update service. The payload is read into an
 * update object with unknown fields ignored and then handed on. A failure in reading or updating
 * is logged and rethrown as a finance exception, so the event counts as failed.
 */
package com.dortavik.prime.billing.event.consumer.consumerhandler;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.finance.exceptions.FinanceException;
import com.dortavik.prime.billing.constants.EventPayload;
import com.dortavik.prime.billing.dto.UpdateTripBook;
import com.dortavik.prime.billing.event.consumer.BaseConsumer;
import com.dortavik.prime.billing.service.TripBookDataUpdateService;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UpdateTripBookHandler implements ConsumerHandler {

    private static final Logger log = LoggerFactory.getLogger(UpdateTripBookHandler.class);

    @Autowired
    private BaseConsumer baseConsumer;
    @Autowired
    private TripBookDataUpdateService tripBookDataUpdateService;

    @PostConstruct
    private void init() {
        baseConsumer.register(this, EventPayload.UPDATE_TRIP_BOOK.name());
    }

    @Override
    public void handle(String message) {
        log.info("Handling UpdateTripBook payload.... - {}", message);
        ObjectMapper om = new ObjectMapper();
        // Unknown properties are ignored, so extra fields in the event do not stop the read.
        om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        UpdateTripBook updateTripBook;
        try {
            updateTripBook = om.readValue(message, UpdateTripBook.class);
            // The whole update is done by the service's trip trigger method; a message that cannot
            // be read as an update never reaches it.
            tripBookDataUpdateService.updateOnTripTrigger(updateTripBook);
            // Logged inside the try, so it appears only when the service returns without throwing.
            log.info("successfully handled update event - {}", message);
        } catch (Exception e) {
            log.error("Exception occoured in updating tripbook. Error - {}", e);
            throw new FinanceException("Exception in handling update tripbook event. Error - " + e.getMessage());
        }
    }
}
