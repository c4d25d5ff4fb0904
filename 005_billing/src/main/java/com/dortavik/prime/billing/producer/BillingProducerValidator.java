/*
 * Decides whether a message may be published in three steps: the auth key must map to a producer,
 * that producer must be listed on the topic, and it must also be allowed for the message's
 * concrete payload class. The key-to-producer table is parsed once from the
 * ext.topic.authorization property when the Spring bean starts, and it is stored in a static map.
 * The static validate method therefore depends on the bean having been initialised first. Until
 * then the map is empty and every known-key lookup fails, so validate returns false.
 */
package com.dortavik.prime.billing.producer;

import com.dortavik.prime.billing.constants.EventPayload;
import com.dortavik.prime.billing.constants.EventProducer;
import com.dortavik.prime.billing.constants.EventTopic;
import com.dortavik.prime.billing.dto.BaseMessage;
import com.dortavik.prime.billing.dto.CloseTripBook;
import com.dortavik.prime.billing.dto.ContractUpdatePayload;
import com.dortavik.prime.billing.dto.CreateTripBook;
import com.dortavik.prime.billing.dto.DataUploadTriggerDto;
import com.dortavik.prime.billing.dto.DeleteTripBook;
import com.dortavik.prime.billing.dto.DocumentUploadTriggerDto;
import com.dortavik.prime.billing.dto.UpdateTripBook;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class BillingProducerValidator {

    private static final String AUTH_SEPERATOR = ":";
    private static final String AUTH_KEY_AND_PRODUCER_SEPERATOR = "-";

    @Value("${ext.topic.authorization}")
    private String topicAuthorization;

    /**
     * Replaced as a whole by init rather than filled in place, so readers see either the empty map
     * or the complete table.
     */
    private static Map<String, EventProducer> keyToProducer = new ConcurrentHashMap<>(0);

    @PostConstruct
    private void init() {
        // Built in a local map and published with one assignment. Entries are colon-separated,
        // each written key-PRODUCER: "a1-CMS:b2-POD_CELL" yields a1 to CMS and b2 to POD_CELL, and
        // a repeated key keeps its last producer.
        Map<String, EventProducer> keyToProducerMap = new HashMap<>(0);
        for (String auth : topicAuthorization.split(AUTH_SEPERATOR)) {
            String key = auth.split(AUTH_KEY_AND_PRODUCER_SEPERATOR)[0];
            // The producer text must exactly match an EventProducer constant name, or valueOf
            // throws and bean creation fails; an entry with no dash also fails at index 1, and any
            // text after a second dash is ignored.
            EventProducer producer = EventProducer.valueOf(auth.split(AUTH_KEY_AND_PRODUCER_SEPERATOR)[1]);
            keyToProducerMap.put(key, producer);
        }
        BillingProducerValidator.keyToProducer = keyToProducerMap;
    }

    /**
     * Returns true only when auth is a known key, its producer is authorised on the topic and the
     * payload class permits that producer; an unknown key gives false.
     */
    public static boolean validate(EventTopic topic, BaseMessage payload, String auth) {
        if (keyToProducer.get(auth) == null) {
            return false;
        }
        EventProducer producer = keyToProducer.get(auth);
        if (producer == null || (!topic.getAuthorizedEventProducers().contains(producer))) {
            return false;
        }
        return validatePayload(payload, producer);
    }

    /**
     * Branches are tested in a fixed order, so if one DTO class extends another, the first
     * matching check decides. Any other class, or null, falls through to false.
     */
    private static boolean validatePayload(BaseMessage message, EventProducer producer) {
        if (message instanceof ContractUpdatePayload) {
            return EventPayload.CONTRACT_UPDATE_PAYLOAD.getEventProducers().contains(producer);
        } else if (message instanceof UpdateTripBook) {
            return EventPayload.UPDATE_TRIP_BOOK.getEventProducers().contains(producer);
        } else if (message instanceof CreateTripBook) {
            return EventPayload.CREATE_TRIP_BOOK.getEventProducers().contains(producer);
        } else if (message instanceof DeleteTripBook) {
            return EventPayload.DELETE_TRIP_BOOK.getEventProducers().contains(producer);
        } else if (message instanceof DocumentUploadTriggerDto) {
            return EventPayload.DOCUMENT_UPLOAD.getEventProducers().contains(producer);
        } else if (message instanceof DataUploadTriggerDto) {
            return EventPayload.DATA_UPLOAD.getEventProducers().contains(producer);
        } else if (message instanceof CloseTripBook) {
            return EventPayload.CLOSE_TRIP_BOOK.getEventProducers().contains(producer);
        }
        return false;
    }
}
