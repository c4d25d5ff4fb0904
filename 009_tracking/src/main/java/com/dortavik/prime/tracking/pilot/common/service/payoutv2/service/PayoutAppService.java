/*
 * Declares the pilot-facing payout queries: summaries per pilot and transaction type, and a payout
 * chosen by a PilotAppPayoutType and an input DTO. It also covers security transactions looked up
 * either by input DTO or by duty id, and a primary pilot payout listing for a date range.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service;

import com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot.PrimaryPilotPayoutResponseDto;
import com.dortavik.prime.tracking.pilot.common.enums.app.PilotAppPayoutType;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.PilotAppInputDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.PilotAppPayoutDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.PilotAppPayoutSummaryDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.PilotAppSecurityDto;

import java.util.List;

public interface PayoutAppService {
  List<PilotAppPayoutSummaryDto> getPayoutSummaryListForPilot(Long pilotId, String transactionType);
  PilotAppPayoutDto getPayoutForPilotAndTransactionType(PilotAppPayoutType payoutType,PilotAppInputDto inputDto,String pilotCode);
  PilotAppSecurityDto getSecurityTransactionForPilot(PilotAppInputDto inputDto, String pilotCode);
  PilotAppSecurityDto getSecurityTransactionForDutyId(Long pilotId, Long dutyId, String pilotCode);

  /**
   * Dates arrive as strings, so their format is up to the implementation.
   */
  List<PrimaryPilotPayoutResponseDto> getPrimaryPilotPayout(String startDate, String endDate);
}
