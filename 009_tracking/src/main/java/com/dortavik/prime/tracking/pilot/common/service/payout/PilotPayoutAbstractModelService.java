/*
 * Declares the payout model steps: computing PilotPayoutMetricsDto from a
 * PilotPayoutCalculationInputParamsDto, building penalty reports for given pilots, and processing
 * pending hold transactions and Fnf component conversion from that same input type.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout;

import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutCalculationInputParamsDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutMetricsDto;
import com.dortavik.prime.tracking.pilot.common.dto.report.PenaltyReportV2Dto;
import com.dortavik.prime.tracking.pilot.common.enums.erp.PayoutType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;

import java.util.List;

public interface PilotPayoutAbstractModelService {

  List<PilotPayoutMetricsDto> calculatePayoutMetrics(
      PilotPayoutCalculationInputParamsDto inputParamsDto);

  /**
   * There are two penalty report variants: this one takes a payout type id, a period id and a
   * PayoutType, and the next takes a timestamp and the current period id; both also take a
   * transaction type and a list of pilot ids.
   */
  List<PenaltyReportV2Dto> getPenaltyReportForDurationForPayoutType(final Long payoutType,
      final Long periodId, final PilotPayoutTransactionType transactionType,
      final PayoutType payoutTransactionType, final List<Long> pilotIds);

  List<PenaltyReportV2Dto> getPenaltyReportForDuration(final Long timeStamp,
      final Long currentPeriodId, final PilotPayoutTransactionType transactionType,
      final List<Long> pilotIds);

  void processPendingHoldTransactions(PilotPayoutCalculationInputParamsDto inputParamsDto);

  void convertPreviousPayoutTransaction2ToFnfComponent(
      PilotPayoutCalculationInputParamsDto inputParamsDto);
}
