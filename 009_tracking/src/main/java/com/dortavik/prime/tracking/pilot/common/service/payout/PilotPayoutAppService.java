/*
 * Declares the pilot app payout views: payout details for a pilot and a period string, plus
 * deduction and unavailability details for a period id and component type.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout;

import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppPayoutDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppPayoutWrapperDto;
import com.dortavik.prime.tracking.pilot.common.enums.app.PayoutDetailComponentType;

public interface PilotPayoutAppService {

  PilotAppPayoutDetailsDto getPilotPayoutDetails(Long pilotId, String period);

  /**
   * Deductions take a load id as the extra key, and unavailability takes a trip number.
   */
  PilotAppPayoutWrapperDto getDeductionDetails(Long pilotId, Long periodId,
      PayoutDetailComponentType componentType, String loadId);

  PilotAppPayoutWrapperDto getUnavailabilityDetails(Long pilotId, Long periodId,
      PayoutDetailComponentType componentType,
      String tripNumber);
}
