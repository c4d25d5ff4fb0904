/*
 * Wraps a PilotDuty as input for the off-duty screen by handing it to DutyBaseInputDto.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.actions.dto;

import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;

public class PilotOffDutyScreenInputData extends DutyBaseInputDto {

  public PilotOffDutyScreenInputData(PilotDuty duty) {
    super(duty);
  }
}
