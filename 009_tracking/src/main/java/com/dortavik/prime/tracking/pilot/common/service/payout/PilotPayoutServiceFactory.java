/*
 * Selects a PilotPayoutAbstractModelService implementation by PilotPayoutType. Spring injects a
 * MonthlyPayoutService and an FnfPayoutService into package-private fields, and getService returns
 * one of them or null.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout;

import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutType;
import com.dortavik.prime.tracking.pilot.common.service.report.FnfPayoutService;
import com.dortavik.prime.tracking.pilot.common.service.report.MonthlyPayoutService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PilotPayoutServiceFactory {

    @Autowired
    MonthlyPayoutService model1;

    @Autowired
    FnfPayoutService model2;

    /**
     * Both injected fields are returned as PilotPayoutAbstractModelService, so each bean type must
     * be assignable to it. Passing a null payoutType makes the enum switch throw
     * NullPointerException.
     */
    public PilotPayoutAbstractModelService getService(PilotPayoutType payoutType) {
        switch (payoutType) {
            case MONTHLY_PAYOUT:
                return model1;
            case FNF_PAYOUT:
                return model2;
            default:
                // Any other PilotPayoutType value yields null, so callers must check the result
                // before using it.
                return null;
        }
    }
}
