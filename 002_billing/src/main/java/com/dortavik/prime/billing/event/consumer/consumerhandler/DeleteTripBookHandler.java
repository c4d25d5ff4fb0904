/*
 * Removes the trip book tied to a deleted trip when a delete event arrives. Only the journey id is
 * taken from the payload, which is read with unknown fields ignored, and it is passed to the trip
 * book service. A failure in either step is logged and rethrown as a finance exception.
 */
package com.dortavik.prime.billing.event.consumer.consumerhandler;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.finance.exceptions.FinanceException;
import com.dortavik.prime.billing.constants.EventPayload;
import com.dortavik.prime.billing.dto.DeleteTripBook;
import com.dortavik.prime.billing.event.consumer.BaseConsumer;
import com.dortavik.prime.billing.service.TripBookService;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DeleteTripBookHandler implements ConsumerHandler {

    private static final Logger log = LoggerFactory.getLogger(DeleteTripBookHandler.class);

    @Autowired
    private BaseConsumer baseConsumer;
    @Autowired
    private TripBookService tripBookService;

    @PostConstruct
    private void init() {
        baseConsumer.register(this, EventPayload.DELETE_TRIP_BOOK.name());
    }

    @Override
    public void handle(String message) {
        log.info("Handling DeleteTripBook payload.... - {}", message);
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        DeleteTripBook deleteTripBook;
        try {
            deleteTripBook = objectMapper.readValue(message, DeleteTripBook.class);
            // The journey id is passed as read, so a payload without one hands null to the
            // service.
            tripBookService.deleteTripBookOnTripDelete(deleteTripBook.getJourneyId());
            // The success line sits inside the try, so it is written only after the service
            // returns.
            log.info("successfully handled delete event - {}", message);
        }catch (Exception e){
            log.error("Error occured while handling delete trip event. Error - {}", e);
            // Rethrowing marks the event as failed for the caller, and only the cause's message
            // text is carried over.
            throw new FinanceException("Exception in handling delete tripbook event. Error - " + e.getMessage());
        }
    }
}
