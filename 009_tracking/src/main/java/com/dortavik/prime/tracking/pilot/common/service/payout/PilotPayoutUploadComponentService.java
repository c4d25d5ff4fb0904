/*
 * Loads and stores uploaded payout components for a period, a pilot list and a payout type, either
 * as a flat list or grouped in a map keyed by Long.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout;

import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutUploadComponent;

import java.util.List;
import java.util.Map;

public interface PilotPayoutUploadComponentService {
  Map<Long, List<PilotPayoutUploadComponent>> getpilotIdToUploadComponentsMap(
      Long periodId, List<Long> pilotIds, PilotPayoutType payoutType);

  List<PilotPayoutUploadComponent> getUploadComponentsByPeriodIdAndPilotIds(
      Long periodId, List<Long> pilotIds, PilotPayoutType payoutType);

  void save(List<PilotPayoutUploadComponent> uploadComponents);

  /**
   * Takes the uploaded rows with a run id, user id and payout type, and returns the resulting
   * components.
   */
  List<PilotPayoutUploadComponent> createAndUpdateUploadComponents(
      List<PilotPayoutUploadComponent> uploadedValidRowsForMonthlySalary, Long runId, Long userId,
      PilotPayoutType payoutType);
}
