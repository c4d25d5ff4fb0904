package com.dortavik.prime.tracking.pilot.common.service.cashless;

import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.TimerInfoDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;

import org.joda.time.DateTime;

/**
 * Timer of the expense window that follows a duty's completion.
 */
public interface TimerService {

  TimerInfoDto getTimerData(Long dutyId, DateTime referenceTimestamp);

  TimerInfoDto getTimerData(PilotDuty pilotDuty);
}
