/*
 * Selects one of three presentation service beans, injected by qualifier, for a payout transaction
 * type. Types without a bean give null.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.impl;

import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PayoutPresentationService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class PayoutPresentationServiceFactory {

    private static final Logger log = LoggerFactory.getLogger(PayoutPresentationServiceFactory.class);

    @Autowired
    @Qualifier("hourlyTransactionPresentationService")
    private PayoutPresentationService hourlyPresentationService;

    @Autowired
    @Qualifier("relayTransactionPresentationService")
    private PayoutPresentationService relayPresentationService;

    @Autowired
    @Qualifier("regularTransactionPresentationService")
    private PayoutPresentationService regularPresentationService;

    public PayoutPresentationService getPayoutPresentationServiceByTxnType(PilotPayoutTransactionType txnType) {
        // Switching on a null txnType throws NullPointerException before any case is tried.
        switch (txnType) {
            case HOURLY:
                return hourlyPresentationService;
            case RELAY:
                return relayPresentationService;
            case REGULAR:
                return regularPresentationService;
            default:
                // Any type other than HOURLY, RELAY or REGULAR returns null after a warning, so
                // callers must check for null before use.
                log.warn("Payout presentation service for txn type:{}, not defined.", txnType);
                return null;
        }
    }

}
