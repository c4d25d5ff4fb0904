/*
 * Declares cashbook debit handling for pilot payouts: loading and saving debit transactions,
 * creating adjustment transactions from requests, reading debits by date range, pilot ids and
 * payout type, grouping them per period and sub period, building breakups, and converting a debit
 * into a payout component. It also exposes the date range used for a calculation and creates a
 * calculation event for a period and payout date.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout;

import com.dortavik.prime.tracking.pilot.common.dto.payout.PayoutAdjustmentRequestDTO;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PayoutAdjustmentResponseDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutCashbookDebitBreakUpDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutCashbookDebitDataDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutComponentDto;
import com.dortavik.prime.tracking.pilot.common.enums.erp.PayoutType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutSubPeriodType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutCashbookDebit;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;

public interface PilotPayoutCashbookDebitService {

  /**
   * calculate and persist cashbook transaction for pilot
   */
  List<PilotPayoutCashbookDebit> loadAndSaveCashbookTransaction(Long pilotId, List<Long> pilotIds, PilotPayoutSubPeriodType
      subPeriodType, PayoutType payoutType);


  /**
   * calculate and create cashbook transaction for historical transaction type
   */
  List<PayoutAdjustmentResponseDto> createPayoutAdjustmentTxns(List<PayoutAdjustmentRequestDTO> requestDTOS);


  /**
   * Returns DTOs rather than entities; the next method also takes a PayoutType.
   */
  List<PilotPayoutCashbookDebitDataDto> getCashBookDebitsForPilots(DateTime startDate, DateTime endDate, List<Long> pilotIds);

  List<PilotPayoutCashbookDebitDataDto> getCashbookDebitsForPilotsAndPayoutType(DateTime startDate, DateTime endDate, List<Long> pilotIds, PayoutType payoutType);

  /**
   * Turns DTO rows into PilotPayoutCashbookDebit entities for the given payout period and sub
   * period, and returns those entities.
   */
  List<PilotPayoutCashbookDebit> saveData(Long payoutPeriodId, List<PilotPayoutCashbookDebitDataDto> dataDtoList, PilotPayoutSubPeriodType subPeriodType);

  /**
   * Groups one period's debits of a single sub period type in a map keyed by Long ids.
   */
  Map<Long, List<PilotPayoutCashbookDebit>> getPayoutDebitMap(Long periodId, PilotPayoutSubPeriodType subPeriodType);

  List<PilotPayoutCashbookDebitBreakUpDto> getCashbookBreakup(Long pilotId, Long periodId, PilotPayoutType payoutType, PilotPayoutTransactionType transactionType);

  PilotPayoutComponentDto convertToPayoutComponentDto(PilotPayoutCashbookDebit cashbookDebit, final String content, PilotPayoutTransactionType transactionType);

  /**
   * Returns a start and end date as a Pair, worked out from the given range and the transaction
   * type.
   */
  Pair<DateTime, DateTime> getDatesForCashbookDebitCalculation(DateTime startDate, DateTime endDate, PilotPayoutTransactionType payoutTransactionType);

  List<PilotPayoutCashbookDebit> getByPilotIdAndPeriodIdAndSubPeriodType(Long pilotId, Long periodId, PilotPayoutSubPeriodType subPeriodType);

  void createPayoutCashbookDebitCalculationEvent(Long periodId, DateTime payoutDate);
}
