/*
 * Turns a create-trip-book event into a new trip book entry. The JSON payload is read into a
 * create request with unknown fields ignored and handed to the trip book service. Any failure in
 * reading or creating is logged and rethrown as a finance exception, so the caller sees the event
 * as failed.
 */
package com.dortavik.prime.billing.event.consumer.consumerhandler;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.finance.exceptions.FinanceException;
import com.dortavik.prime.billing.constants.EventPayload;
import com.dortavik.prime.billing.dto.CreateTripBook;
import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.event.consumer.BaseConsumer;
import com.dortavik.prime.billing.service.TripBookService;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CreateTripBookHandler implements ConsumerHandler {

    private static final Logger log = LoggerFactory.getLogger(CreateTripBookHandler.class);

    @Autowired
    private BaseConsumer baseConsumer;
    @Autowired
    private TripBookService tripBookService;

    @PostConstruct
    private void init() {
        baseConsumer.register(this, EventPayload.CREATE_TRIP_BOOK.name());
    }

    @Override
    public void handle(String message) {
        log.info("Handling CreateTripBook payload.... - {}", message);
        ObjectMapper om = new ObjectMapper();
        // Ignoring unknown properties lets the event carry fields the request object does not
        // declare.
        om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try {
            CreateTripBook createTripBook = om.readValue(message, CreateTripBook.class);
            TripBook tripBook = tripBookService.makeNewTripBookEntry(createTripBook);
            log.info("TripBookId: {},  JourneyId: {}", tripBook.getId(), tripBook.getJourneyId());
        } catch (Exception e) {
            log.error("Error occoured - {}", e);
            throw new FinanceException("Exception in handling create tripbook event. Error - " + e.getMessage());
        }

        // Reached only when the try block completes, so it marks a created entry.
        log.info("successfully handled create event - {}", message);
    }
}
