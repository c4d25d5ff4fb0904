/*
 * Records pilot duty actions as PseActionLog rows. addPseActionLog copies its arguments onto a new
 * entity, maps the duty action type through getPseActionFromPilotDutyAction and persists the
 * entity via save.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.enums.PseActionType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PseActionLog;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.PseActionLogRepository;
import com.dortavik.prime.tracking.pilot.common.service.PseActionLogService;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PseActionLogServiceImpl implements PseActionLogService {

  private static final Logger log = LoggerFactory.getLogger(PseActionLogServiceImpl.class);

  @Autowired
  PseActionLogRepository pseActionLogRepository;

  @Override
  public PseActionLog save(PseActionLog pseActionLog) {
    // The argument instance is returned, not the repository's return value.
    pseActionLogRepository.save(pseActionLog);
    return pseActionLog;
  }

  @Override
  public PseActionLog addPseActionLog(
      Long userId, Long dutyid, Long activityId, PilotDutyActionType pseActionType,
      String location, DateTime timestamp, String reason)
  {
    log.info("Saving pse action log for activityId {} and actionType is {}",
        activityId, pseActionType);
    PseActionLog pseActionLog = new PseActionLog();
    pseActionLog.setUserId(userId);
    pseActionLog.setPilotDutyId(dutyid);
    pseActionLog.setPilotActivityId(activityId);
    pseActionLog.setActionType(getPseActionFromPilotDutyAction(pseActionType));
    pseActionLog.setLocation(location);
    pseActionLog.setTimestamp(timestamp);
    pseActionLog.setReason(reason);
    return save(pseActionLog);
  }

  /**
   * The five listed types map to the PseActionType constant of the same name, so PseActionType
   * must declare each of them. Any other type yields null, and the row is still saved with no
   * action type. A null argument makes the switch throw NullPointerException before anything is
   * saved.
   */
  private PseActionType getPseActionFromPilotDutyAction(PilotDutyActionType pilotDutyActionType) {
    PseActionType retVal;
    switch (pilotDutyActionType) {
      case DUTY_ACCEPT:
      case DUTY_START:
      case DUTY_END:
      case ACTIVITY_START:
      case ACTIVITY_END:
        retVal = PseActionType.valueOf(pilotDutyActionType.name());
        break;
      default:
        retVal = null;
    }

    return retVal;
  }
}
