/*
 * Lists event topics, each tied to the fixed set of producers allowed to publish on it, which the
 * validator checks before accepting a message.
 */
package com.dortavik.prime.billing.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public enum EventTopic {

    /**
     * The set is wrapped unmodifiable, so adding through the getter throws; the setter can still
     * swap the whole set, and because enum constants are singletons that change is seen
     * process-wide.
     */
    PRIME_TRIP_BOOK_UPDATE(Collections.unmodifiableSet(new HashSet<>(Arrays
            .asList(EventProducer.PRIME_TRACKING, EventProducer.CMS,
                    EventProducer.POD_CELL))));

    private Set<EventProducer> authorizedEventProducers;

    EventTopic(Set<EventProducer> authorizedEventProducers) {
        this.authorizedEventProducers = authorizedEventProducers;
    }

    public Set<EventProducer> getAuthorizedEventProducers() {
        return authorizedEventProducers;
    }

    public void setAuthorizedEventProducers(Set<EventProducer> authorizedEventProducers) {
        this.authorizedEventProducers = authorizedEventProducers;
    }
}
