/*
 * Declares payslip generation for a list of payout ids, plus a generic generateAndSavePdf that
 * takes any PdfView subtype and a ClassLoader and returns a String.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout;

import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.pojo.payout.PdfView;

import java.util.List;

import org.springframework.scheduling.annotation.Async;

public interface PilotPayoutSlipGeneratorService {

    /**
     * When Spring async support applies through the bean proxy, this void method runs on another
     * thread. The caller then gets no result, and a PrimeException thrown there does not reach the
     * caller.
     */
    @Async
    void generatePayslip(List<Long> pilotPayoutIds, Long userId, PilotPayoutTransactionType payoutTransactionType) throws PrimeException;

    <T extends PdfView> String generateAndSavePdf(T pdfView, ClassLoader classLoader);
}
