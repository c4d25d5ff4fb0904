/*
 * Applies a contract's updated optional fields to the trip books still open under that contract
 * code. The payload is read with Jackson, and the trip books are selected by contract code and
 * four statuses. The pod and client custom fields are reduced to their names, and each trip book
 * is updated through the trip book service. The whole list is then saved and passed to the
 * external client service. The handler registers itself with the base consumer under the contract
 * update payload name when the bean starts.
 */
package com.dortavik.prime.billing.event.consumer.consumerhandler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.prime.billing.constants.EventPayload;
import com.dortavik.prime.billing.dto.ContractUpdatePayload;
import com.dortavik.prime.billing.dto.CustomField;
import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.enums.TripBookStatus;
import com.dortavik.prime.billing.event.consumer.BaseConsumer;
import com.dortavik.prime.billing.service.ExternalClientService;
import com.dortavik.prime.billing.service.TripBookService;

import com.dortavik.prime.billing.exceptions.PrimeBillingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
public class ContractUpdateHandler implements ConsumerHandler {

    private static final Logger log = LoggerFactory.getLogger(ContractUpdateHandler.class);

    @Autowired
    private BaseConsumer baseConsumer;
    @Autowired
    private TripBookService tripBookService;
    @Autowired
    private ExternalClientService externalClientService;

    /**
     * Runs once the autowired fields are injected, so the base consumer is available for
     * registration.
     */
    @PostConstruct
    private void init() {
        baseConsumer.register(this, EventPayload.CONTRACT_UPDATE_PAYLOAD.name());
    }

    /**
     * Transactional, so the manual trigger, which calls this bean directly, updates the trip books
     * while they stay attached, as the Kafka consumer does within its own transaction.
     */
    @Override
    @Transactional
    public void handle(String message) {
        // A null message is logged and ignored rather than failing, so nothing is read, saved or
        // sent.
        if(message == null){
            log.info("Received Contract Update Payload is null");
            return;
        }
        // This mapper keeps Jackson's default of failing on unknown properties, so a payload with
        // an unexpected field ends in the exception below, unlike the other handlers, which switch
        // that check off.
        ObjectMapper objectMapper = new ObjectMapper();

        ContractUpdatePayload contractPayload;
        try {
            contractPayload = objectMapper.readValue(message, ContractUpdatePayload.class);
        } catch (IOException e) {
            throw new PrimeBillingException("Could not read contract update payload. Error - " + e.getMessage());
        }
        // Only trip books in these four statuses are picked up for the contract's optional field
        // update.
        List<TripBook> tripBooksToBeUpdated = tripBookService.getTripBookEntriesByContractCodeAndStatusIn(contractPayload.getContractCode(), new ArrayList<TripBookStatus>(){{
            add(TripBookStatus.INCOMPLETE);
            add(TripBookStatus.DATA_MISSING);
            add(TripBookStatus.EXCLUDED);
            add(TripBookStatus.UNBILLED);
        }});
        // An empty result is only logged; the method goes on and hands empty lists to the save and
        // trigger calls.
        if(CollectionUtils.isEmpty(tripBooksToBeUpdated)){
            log.info("No Trip Book entries present for contract code: {}", contractPayload.getContractCode());
        }
        List<TripBook> updatedTripBooks = new ArrayList<>();
        // The custom fields are passed on by name; a null field gives an empty list.
        List<String> podFields = contractPayload.getCustomPodFields() != null ? contractPayload.getCustomPodFields().stream().map(CustomField::getFieldName).collect(Collectors.toList()) : new ArrayList<>();
        List<String> clientFields = contractPayload.getCustomClientFields() != null ? contractPayload.getCustomClientFields().stream().map(CustomField::getFieldName).collect(Collectors.toList()) : new ArrayList<>();
        // The required documents are already plain names and pass on unchanged.
        List<String> documentsRequired = contractPayload.getDocumentsRequired() != null ? contractPayload.getDocumentsRequired() : new ArrayList<>();
        for(TripBook tripBook : tripBooksToBeUpdated){
            // The service's return value is collected, not the loop variable, so whatever object
            // it gives back is the one saved and sent.
            updatedTripBooks.add(tripBookService.updateOptionalContractFields(tripBook,podFields,clientFields,documentsRequired));
        }
        // Saving comes before the trigger, so a save that throws stops the external call from
        // being made.
        tripBookService.preProcessAndSave(updatedTripBooks);
        externalClientService.sendTriggerForContractUpdate(updatedTripBooks);
        log.info("Successfully handled contract payload update event!!");
    }
}
