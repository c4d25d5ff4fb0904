package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service;

import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.model.mongo.PilotPayoutReport;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.PayoutTransactionReportDto;

import java.math.BigInteger;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Maintains the duty expense report. The bulk methods take duty ids as Long, while getPayoutReport
 * takes them as BigInteger reference ids.
 */
public interface PilotDutyExpenseReportService {

    void onCreateOrUpdateTransaction(Long transactionId);
    void updateTransactionStatusByIds(List<Long> transactionIds,
        PilotPayoutStatus status, String comment, Long userId);
    void onUpdateTransaction(PilotPayoutReport payoutReport);

    /**
     * Receives the distinct duty ids of an uploaded bank file; BankingTransactionServiceImpl
     * submits this call to an executor after marking the transactions.
     */
    void updateOnExcelUpload(List<Long> dutyIds);

    void createDutyExpenseReport(DateTime fromDate, DateTime toDate);
    /**
     * isBackfill is a boxed Boolean here and in createOrUpdateForDuties, so callers can pass null.
     */
    void updateDutyExpenseReport(DateTime fromDate, DateTime toDate, Boolean isBackfill);
    /**
     * If existing do an update else do create an entry in DB.
     *
     * List<ReferenceId> referenceIds PASS DutyIDs
     */
    void createOrUpdateForDuties(List<Long> dutyIds, final Boolean isBackfill);

    /**
     * Will mark the existing transaction as hard deleted
     *
     * @param dutyIds
     */
    void hardDeleteExistingTransaction(final List<Long> dutyIds);

    /**
     * Will mark the transaction as in-active
     *
     * @param dutyIds
     */
    void markExistingTransactionAsInactive(final List<Long> dutyIds);

    /**
     * Generate report based on reference ID (which is dutyId)
     *
     * @param referenceIds
     */
    public List<PayoutTransactionReportDto> getPayoutReport(List<BigInteger> referenceIds);
}
