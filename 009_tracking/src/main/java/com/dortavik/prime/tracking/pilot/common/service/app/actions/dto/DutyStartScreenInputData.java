/*
 * Input for the duty start screen, built from a PilotDuty.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.actions.dto;

import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;

import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * The no-argument form leaves duty, pilotId and language all null.
 */
@NoArgsConstructor
@ToString
public class DutyStartScreenInputData extends DutyBaseInputDto {

  public DutyStartScreenInputData(PilotDuty duty) {
    super(duty);
  }
}
