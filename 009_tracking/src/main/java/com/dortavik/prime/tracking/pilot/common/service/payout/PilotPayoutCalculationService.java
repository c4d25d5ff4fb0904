/*
 * Declares the step that turns computed PilotPayoutMetricsDto entries into payouts.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout;

import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutCalculationInputParamsDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutMetricsDto;

import java.util.List;

public interface PilotPayoutCalculationService {

  /**
   * The payout period id is passed separately from the input params.
   */
  void generatePayout(List<PilotPayoutMetricsDto> payoutMetricsDto,
      PilotPayoutCalculationInputParamsDto inputParamsDto,
      Long payoutPeriodId);

}
