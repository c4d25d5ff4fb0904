/*
 * Builds a duty's expense-timer data: the duty overload passes its id and actual completion time
 * to the other overload, which measures milliseconds from that time to now.
 */
package com.dortavik.prime.tracking.pilot.common.service.cashless;

import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.TimerInfoDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;

import org.joda.time.DateTime;
import org.springframework.stereotype.Service;

/**
 * The expense timer of a duty runs from its reference time (the duty's completion) to now.
 */
@Service
public class TimerServiceImpl implements TimerService {

  @Override
  public TimerInfoDto getTimerData(Long dutyId, DateTime referenceTimestamp) {
    // Without a reference time the duration stays null; a reference of 10:00 read at 10:05 gives
    // 300000, and a future reference gives a negative value.
    Long duration = null == referenceTimestamp ? null
        : DateTime.now().getMillis() - referenceTimestamp.getMillis();
    return new TimerInfoDto(dutyId, referenceTimestamp, duration);
  }

  @Override
  public TimerInfoDto getTimerData(PilotDuty pilotDuty) {
    // A null duty yields null rather than a DTO with null fields.
    if (null == pilotDuty) {
      return null;
    }
    return getTimerData(pilotDuty.getId(), pilotDuty.getActualCompletionTimestamp());
  }
}
