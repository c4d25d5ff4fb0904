/*
 * Declares how PilotPayoutAssetHandoverDebits are read and saved: as a map of pilots to debits for
 * a period, as breakup DTOs for one pilot and period, and as a collection to save.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout;

import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutAssetHandoverDebitBreakupDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutAssetHandoverDebits;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface PilotPayoutAssetHandoverDebitsService {

  Map<Long, List<PilotPayoutAssetHandoverDebits>> getPilotToAsstHandoverDebitsMap(Long periodId);

  List<PilotPayoutAssetHandoverDebitBreakupDto> getAssetHandoverBreakup(Long pilotId,
      Long payoutPeriodId);

  void save(Collection<PilotPayoutAssetHandoverDebits> assetHandoverDebits);
}
