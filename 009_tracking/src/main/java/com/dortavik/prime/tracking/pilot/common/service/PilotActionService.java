/*
 * Declares recording and querying of pilot actions: a QR code scan on a vehicle, saving actions,
 * finding them by activity, duty, action type and trigger source, and marking expense completion
 * on a duty.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotActionRequestDTO;
import com.dortavik.prime.tracking.pilot.common.enums.HistoryTriggerSource;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.QRCodeScanHistory;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotAction;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

public interface PilotActionService {

  /**
   * Produces a QRCodeScanHistory from the scanning user, the vehicle number and the scan time.
   */
  QRCodeScanHistory qrCodeScanAction(User user, String vehicleNumber, DateTime timestamp);

  List<PilotAction> findByActivityIdInAndActionTypeIn(Set<Long> activityIds,
      List<PilotDutyActionType> actionTypes, List<HistoryTriggerSource> sources);

  PilotAction save(PilotAction pilotAction);

  /**
   * Uses the same activity-id input as findPilotAppUsagesForActivityIdIn, but groups the results
   * in a map keyed by a Long id.
   */
  Map<Long, List<PilotAction>> findPilotAppUsageMapByPilotIdForActivityIdIn(
      List<Long> activityIds);

  List<PilotAction> findPilotAppUsagesForActivityIdIn(List<Long> activityIds);

  List<PilotAction> findPilotAppUsagesForActivityIdInAndActionTypesIn(List<Long> activityIds,
      List<PilotDutyActionType> actionTypes);

  List<PilotAction> findByPilotActivityIdAndIsActiveOrderByCreatedTimestampDesc(
      Long pilotActivityId);

  List<PilotAction> findByPilotDutyId(Long pilotDutyId);

  List<PilotAction> findByPilotDutyIdInAndActionTypeAndIsActive(List<Long> pilotDutyIds,
      PilotDutyActionType actionType);

  /**
   * Answers for one duty and one action type.
   */
  Boolean hasPilotCompletedAction(PilotDutyActionType actionType, Long pilotDutyId);

  /**
   * Takes the duty, the pilot's current time and the request body.
   */
  void updateExpenseCompletedAction(PilotDuty pilotDuty, DateTime pilotTimeNow,
      PilotActionRequestDTO dto);
}
