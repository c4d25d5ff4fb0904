/*
 * Keeps the non-relay pilot ids as one comma-separated value of the NON_RELAY_MODE_PILOTS prime
 * property, read and written through PrimePropertyService. Add and remove are read-modify-write
 * cycles that are synchronized on this bean, so two calls in this instance cannot interleave. They
 * always write the whole list back and return true.
 */
package com.dortavik.prime.tracking.pilot.common.service.nonrelay.impl;

import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.nonrelay.NonRelayService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NonRelayServiceImpl implements NonRelayService {

    private static final Logger log = LoggerFactory.getLogger(NonRelayServiceImpl.class);

    final PrimePropertyName propertyName = PrimePropertyName.NON_RELAY_MODE_PILOTS;

    @Autowired
    private PrimePropertyService primePropertyService;



    @Override
    public List<Long> getNonRelayPilots() {
        return primePropertyService.getListOrDefault(propertyName, Collections.emptyList(), Long.class);
    }

    @Override
    public synchronized Boolean addNonRelayPilot(Long pilotId) {

        // The mutable ArrayList default lets add work when the property is not set yet.
        List<Long> pilotIds = primePropertyService.getListOrDefault(propertyName, new ArrayList<>(), Long.class);

        // Adding a pilot already present leaves the list unchanged, but the property is still
        // rewritten.
        if(!pilotIds.contains(pilotId)){
            pilotIds.add(pilotId);

        }

        primePropertyService.updatePropertyValue(propertyName, getCommaSeparatedString(pilotIds));

        return true;
    }


    @Override
    public synchronized Boolean removeNonRelayPilot(final Long pilotId) {

        List<Long> pilotIds = primePropertyService.getListOrDefault(propertyName, new ArrayList<>(), Long.class);
        // pilotId is a Long, so this calls remove(Object) and removes by value rather than by
        // index. An absent id changes nothing.
        pilotIds.remove(pilotId);
        primePropertyService.updatePropertyValue(propertyName, getCommaSeparatedString(pilotIds));

        return true;
    }

    /**
     * Joins the elements' toString values with commas and no spaces, so [5, 7] becomes "5,7" and
     * an empty list becomes "".
     */
    private <T> String getCommaSeparatedString(List<T> list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            T id = list.get(i);
            if (i != 0) {
                sb.append(",");
            }
            sb.append(id.toString());
        }
        return sb.toString();
    }
}
