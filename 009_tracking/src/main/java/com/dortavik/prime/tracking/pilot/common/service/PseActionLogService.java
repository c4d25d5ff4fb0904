/*
 * Declares persisting PSE action logs, either as a ready-built entity through save or assembled by
 * addPseActionLog from its ids, duty action type, remarks, action time and actor.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PseActionLog;

import org.joda.time.DateTime;

public interface PseActionLogService {
  PseActionLog save(PseActionLog pseActionLog);

  PseActionLog addPseActionLog(
      Long pseId,
      Long pilotDutyId,
      Long pilotId,
      PilotDutyActionType pilotDutyActionType,
      String remarks,
      DateTime actionTime,
      String actionTakenBy);
}
