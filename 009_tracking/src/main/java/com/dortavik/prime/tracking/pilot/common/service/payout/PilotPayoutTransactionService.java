/*
 * Declares the operations for reading, generating, filtering and updating pilot payout
 * transactions, each tied to a payout with a Long id. Reads go by transaction ids or payout ids,
 * optionally narrowed by transaction type and status, or through a filter with paging. Writes come
 * from calculation inputs, from bulk create-and-update against an existing payout and its
 * components, from status changes and from a single save.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout;

import com.dortavik.prime.tracking.pilot.common.constants.payout.PilotPayoutErrorCode;
import com.dortavik.prime.tracking.pilot.common.service.accountant.pojo.PaginationDto;
import com.dortavik.prime.tracking.pilot.common.dto.Response;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.cashBridge.PaymentTransferLogDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutCalculationInputParamsDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutSummaryDto;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutType;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeCheckedException;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayout;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutComponent;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutMetrics;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutPeriod;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutTransaction;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.TransactionFilter;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;

public interface PilotPayoutTransactionService {
  List<PilotPayoutTransaction> getTransactionsByIds(List<Long> transactionIds);

  List<PilotPayoutTransaction> getTransactionsByPayoutId(Long payoutId);

  List<PilotPayoutTransaction> getTransactionsByPayoutIds(List<Long> payoutIds);

  /**
   * Returns nothing, so callers read the created transactions back through the payout-id lookups.
   */
  void generatePayoutTransactions(PilotPayoutCalculationInputParamsDto inputParamsDto, Long userId);

  /**
   * Takes the payout and its components as they stand, plus the transactions to change; it
   * declares the checked PrimeCheckedException, so every caller must catch or rethrow it.
   */
  void createAndUpdateTransactions(PilotPayout existingPayout,
                                   List<PilotPayoutComponent> existingPayoutComponents,
                                   List<PilotPayoutTransaction> changingTransactions,
                                   Long userId) throws PrimeCheckedException;

  /**
   * Returns transaction types rather than transactions, derived only from the given components.
   */
  List<PilotPayoutTransactionType> getTypeOfTransactionsToBeUpdated(List<PilotPayoutComponent> changingComponents);

  /**
   * The Double result and boxed Boolean isEligible both admit null; the percentage depends on
   * payout type, transaction type and eligibility together.
   */
  Double getPercentageOfBasicEarningAmountForTransaction(PilotPayoutType payoutType, PilotPayoutTransactionType transactionType,
                                                         Boolean isEligible);

  /**
   * Pages over the transactions that match the filter; page is a plain int, sortBy and sortOrder
   * come as caller strings, and the declared Exception must be handled by callers.
   */
  PaginationDto getPilotPayoutTransactions(TransactionFilter transactionFilter,
                                        int page, String sortBy, final String sortOrder) throws Exception;

  /**
   * Returns the whole filtered list rather than a page, and the caller supplies preloaded metrics
   * keyed by a pair of Long ids, plus payouts and periods, as arguments.
   */
  List<PilotPayoutTransaction> getFilteredPilotPayoutTransactions(TransactionFilter transactionFilter, Map<Pair<Long, Long>,
      PilotPayoutMetrics> pilotPayoutMetricsMap, List<PilotPayout> pilotPayouts,
      List<PilotPayoutPeriod> pilotPayoutPeriods) throws Exception;

  List<PilotPayoutTransaction> getFilteredPayoutTransactionsForCompass(TransactionFilter transactionFilter);

  /**
   * Batch status change limited to one transaction type; the result wraps a list of
   * Long-and-String pairs in a Response.
   */
  Response<List<Pair<Long, String>>> updatePilotPayoutTransactionStatus(List<Long> transactionIds, PilotPayoutTransactionType type,
                                                                        PilotPayoutStatus status, String remarks, Long currentUserId) throws PrimeException;

  /**
   * Same result shape as the typed overload above, but with no transaction type argument.
   */
  Response<List<Pair<Long, String>>> updatePayoutTransactionStatusByIds(List<Long> transactionIds, PilotPayoutStatus status,
                                                                        String remarks, Long currentUserId) throws PrimeException;

  /**
   * Single-transaction variant that takes the entity itself and returns a plain String instead of
   * a Response.
   */
  String updatePilotPayoutTransactionStatus(PilotPayoutTransaction pilotPayoutTransaction, PilotPayoutStatus status, String remarks,
                                            Long currentUserId);

  /**
   * Reports the verdict as a PilotPayoutErrorCode rather than a boolean, and also takes the
   * transaction type and amount, so a transition is judged on more than the two states.
   */
  PilotPayoutErrorCode isPayoutStateTransitionValid(PilotPayoutStatus currentPayoutState, PilotPayoutStatus nextPayoutState,
                                                    PilotPayoutTransactionType payoutTransactionType, Double amount);

  /**
   * Aggregates one transaction type, payout type and period across the given pilots into a single
   * summary.
   */
  PilotPayoutSummaryDto calculateSummary(List<Long> pilotIds, PilotPayoutTransactionType transactionType,
                                         PilotPayoutType payoutType, Long periodId);

  /**
   * Groups transactions by payout id, the same key type as the payoutIds list.
   */
  Map<Long, List<PilotPayoutTransaction>> getPayoutIdToTransactionsMap(List<Long> payoutIds);

  List<PilotPayoutTransaction> getPayoutTransactionsByPayoutIdsAndTransactionType(List<Long> payoutIds,
                                                                                  PilotPayoutTransactionType type);

  /**
   * Narrows the type-based lookup above by status as well.
   */
  List<PilotPayoutTransaction> getPayoutTransactionsByPayoutIdsAndTransactionTypeAndStatus(List<Long> payoutIds,
                                                                                           PilotPayoutTransactionType type,
                                                                                           PilotPayoutStatus status);

  PilotPayoutTransaction save(PilotPayoutTransaction pilotPayoutTransaction);

  /**
   * Joda DateTime bounds set the window; returns transfer log DTOs rather than transaction
   * entities.
   */
  List<PaymentTransferLogDto> getPaymentTransferLogForPilotBetween(Long pilotId, DateTime start, DateTime end);

  Double getMTDAmountForDutyMonth(Long pilotId, Long dutyDayId, Long dutyMonthId);

  /**
   * Returns one transaction, not a list, for the pilot.
   */
  PilotPayoutTransaction getActiveTransaction(Long pilotId);
}
