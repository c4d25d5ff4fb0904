/*
 * Declares the operations on pilot payout transactions that other payout code depends on. It
 * covers paged listing, reporting and id lookup driven by a TransactionFilter, and bulk status
 * changes carrying a comment and acting user id. It also covers creating a transaction from a
 * PayoutEventDto and recomputing amounts from PilotPayoutComponent lists, as well as lookups by
 * pilot, time window and transaction type. The rest are saving, deletion and the simulate hooks
 * that take transaction, duty or pilot ids. Only signatures are given here, so behaviour on empty
 * lists, nulls or missing rows is fixed by the implementing class.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service;

import com.dortavik.prime.tracking.pilot.common.service.accountant.pojo.PaginationDto;
import com.dortavik.prime.tracking.pilot.common.dto.ReportWrapperDto;
import com.dortavik.prime.tracking.pilot.common.dto.Response;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutComponent;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutTransaction;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.PayoutEventDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.TransactionFilter;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;

public interface PayoutTransactionService {

    /**
     * The page argument is a plain int index, and the filter is the same TransactionFilter type
     * taken by getPayoutReport and getTransactionIdsForFilter.
     */
    PaginationDto getPayoutTransactions(TransactionFilter transactionFilter, int page);
    ReportWrapperDto getPayoutReport(TransactionFilter transactionFilter);
    /**
     * Applies one target status, comment and user id to every id in the list, and returns a
     * Response wrapping Long/String pairs instead of throwing a single outcome for the batch.
     */
    Response<List<Pair<Long, String>>> updatePayoutTransactionStatusByIds(List<Long> transactionIds,
        PilotPayoutStatus status, String comment, Long userId);
    void updatePayoutTransactionOnGenerationCompletion(PilotPayoutTransaction transaction);

    /**
     * Builds a transaction of the given type from the event data and returns it to the caller.
     */
    PilotPayoutTransaction createTransaction(PayoutEventDto payoutEventDto, PilotPayoutTransactionType transactionType);
    /**
     * Both amount methods return nothing, so any change they make reaches the caller only through
     * the passed transaction or through storage.
     */
    void updateTransactionAmount(PilotPayoutTransaction transaction, List<PilotPayoutComponent> payoutComponents);
    /**
     * Unlike updateTransactionAmount, this returns a transaction, so callers take the result
     * rather than relying on side effects.
     */
    PilotPayoutTransaction getUpdatedTransactionForComponents(PilotPayoutTransaction transaction,
                                                              List<PilotPayoutComponent> components);
    void updateUploadTransactionAmount(PilotPayoutTransaction transaction, List<PilotPayoutComponent> components);

    List<Long> getTransactionIdsForFilter(TransactionFilter filter);

    /**
     * Returns Optional, so an unknown id gives an empty result rather than null.
     */
    Optional<PilotPayoutTransaction> getById(Long id);

    /**
     * Matches on a time overlap with the startTime to endTime window and on any of the listed
     * transaction types.
     */
    List<PilotPayoutTransaction> findByPilotIdAndOverlappingDurationAndTransactionTypeIn(Long pilotId,
                                                                                         DateTime startTime,
                                                                                         DateTime endTime,
                                                                                         List<PilotPayoutTransactionType> transactionTypeList);
    void simulateRestCompletionForPayoutGenerationCompletionForTransactionIds(List<Long> transactionIds);

    void simulateDutyEndForPayoutGenerationByDutyIds(List<Long> dutyIds);

    void simulateDutyEndForPayoutGenerationByPilotIdsAndBetween(List<Long> pilotIdList, DateTime farTimestamp,
                                                                DateTime nowTime);

    /**
     * Get the closest previous transaction before txnEndTimestamp
     *
     * @param txnEndTimestamp The reference timestamp
     * @param pilotId
     * @param transactionType
     * @return closest previous transaction.
     */
    PilotPayoutTransaction getPreviousTransactionForTxnEndTimestampAndPilotIdAndTxnType(
            DateTime txnEndTimestamp, Long pilotId, PilotPayoutTransactionType transactionType
    );

    /**
     * Get the closest next transaction after txnEndTimestamp
     *
     * @param txnEndTimestamp The reference timestamp
     * @param pilotId
     * @param transactionType
     * @return closest next transaction.
     */
    PilotPayoutTransaction getNextTransactionForTxnEndTimestampAndPilotIdAndTxnType(
            DateTime txnEndTimestamp, Long pilotId, PilotPayoutTransactionType transactionType
    );

    /**
     * Saves the whole list and returns a list of transactions to use afterwards.
     */
    List<PilotPayoutTransaction> save(List<PilotPayoutTransaction> transactions);

    /**
     * Groups the result in a map keyed by a Long, with a list of transactions for each key, for a
     * single transaction type.
     */
    Map<Long, List<PilotPayoutTransaction>> getPilotToEditableTransactionsMap(
            List<Long> pilotIds, PilotPayoutTransactionType transactionType
    );

    PilotPayoutTransaction getProcessedTxnAfterTxnIdForPilotId(
            DateTime txnEndTimestamp, Long pilotId, PilotPayoutTransactionType transactionType
    );

    /**
     * Maps each Long key to one DateTime for the given transaction type.
     */
    Map<Long, DateTime> getPilotToLatestUnUpdatableTransactionMapForPilotsAndTxnType(
            List<Long> pilotIds, PilotPayoutTransactionType transactionType
    );

    /**
     * Reports the outcome as a boolean rather than throwing.
     */
    boolean deleteTransaction(PilotPayoutTransaction transaction);

    void deleteTransactionsByOverlappingPeriodAndTransactionTypeAndPilotId(
            DateTime fromTime, DateTime toTime, Long pilotId, PilotPayoutTransactionType type
    );

    /**
     * Selects by one status and a lastUpdated window bounded by both DateTime arguments.
     */
    List<PilotPayoutTransaction> getPilotPayoutTransactionByStatusAndLastUpdatedTimeBetween(
            PilotPayoutStatus status,
            DateTime lastUpdatedFrom,
            DateTime lastUpdatedTill
    );
}
