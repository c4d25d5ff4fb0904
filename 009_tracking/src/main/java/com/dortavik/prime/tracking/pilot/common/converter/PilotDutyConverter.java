/*
 * Maps a stored PilotDuty onto two outgoing shapes. One is a slim app DTO with only id, expected
 * report time and duty state. The other is a fuller PilotDutyDto that adds confirmation, reporting
 * and completion timestamps. Both methods return null for a null duty.
 */
package com.dortavik.prime.tracking.pilot.common.converter;

import com.dortavik.prime.tracking.pilot.common.dto.PilotDutyDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppDutyDTO;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;

import org.springframework.stereotype.Component;

@Component
public class PilotDutyConverter {

  public PilotAppDutyDTO convertToAppDTO(PilotDuty pilotDuty) {
    if(null == pilotDuty){
      return null;
    }
    PilotAppDutyDTO dto = new PilotAppDutyDTO();
    dto.setId(pilotDuty.getId());
    dto.setExpectedReportTimestamp(pilotDuty.getExpectedReportTimestamp());
    dto.setDutyState(pilotDuty.getDutyState());
    return dto;
  }

  public PilotDutyDto convertTo(PilotDuty pilotDuty) {
    if(null == pilotDuty){
      return null;
    }
    PilotDutyDto dto = new PilotDutyDto();
    dto.setId(pilotDuty.getId());
    dto.setPilotId(pilotDuty.getPilotId());
    dto.setConfirmed(pilotDuty.getIsConfirmed());
    dto.setHasReported(pilotDuty.getHasReported());
    dto.setExpectedReportTimestamp(pilotDuty.getExpectedReportTimestamp());
    dto.setDutyCreationTimestamp(pilotDuty.getCreatedTimestamp());
    dto.setReportingConfirmedTimestamp(pilotDuty.getReportingConfirmedTimestamp());
    dto.setActualReportTimestamp(pilotDuty.getActualReportTimestamp());
    // The duty's actual completion timestamp is exposed as the DTO's duty-out time.
    dto.setDutyOutTimestamp(pilotDuty.getActualCompletionTimestamp());
    dto.setPilotDutyState(pilotDuty.getDutyState());
    return dto;
  }

}
