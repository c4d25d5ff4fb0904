/*
 * Narrows the generic pilot payout model to the full-and-final payout variant by redeclaring its
 * five operations. Callers compute payout metrics from one input-parameter DTO, and read penalty
 * reports over a start-to-end window for a transaction type and a vendor list. The same input DTO
 * also drives processing of pending hold transactions and conversion of previous payout
 * transactions into the full-and-final component.
 */
package com.dortavik.prime.tracking.pilot.common.service.report;

import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutCalculationInputParamsDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutMetricsDto;
import com.dortavik.prime.tracking.pilot.common.dto.report.PenaltyReportV2Dto;
import com.dortavik.prime.tracking.pilot.common.enums.erp.PayoutType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutAbstractModelService;

import java.util.List;

public interface FnfPayoutService extends PilotPayoutAbstractModelService {

  @Override
  List<PilotPayoutMetricsDto> calculatePayoutMetrics(
      PilotPayoutCalculationInputParamsDto pilotPayoutCalculationInputParamsDto);

  /**
   * Same as getPenaltyReportForDuration but also narrows results to one PayoutType.
   */
  @Override
  List<PenaltyReportV2Dto> getPenaltyReportForDurationForPayoutType(
      Long startDate,
      Long endDate,
      PilotPayoutTransactionType pilotPayoutTransactionType,
      PayoutType payoutType,
      List<Long> vendorIds);

  @Override
  List<PenaltyReportV2Dto> getPenaltyReportForDuration(
      Long startDate,
      Long endDate,
      PilotPayoutTransactionType pilotPayoutTransactionType,
      List<Long> vendorIds);

  /**
   * Takes the same input DTO as calculatePayoutMetrics, so a single parameter set can drive both.
   */
  @Override
  void processPendingHoldTransactions(
      PilotPayoutCalculationInputParamsDto pilotPayoutCalculationInputParamsDto);

  @Override
  void convertPreviousPayoutTransaction2ToFnfComponent(
      PilotPayoutCalculationInputParamsDto pilotPayoutCalculationInputParamsDto);
}
