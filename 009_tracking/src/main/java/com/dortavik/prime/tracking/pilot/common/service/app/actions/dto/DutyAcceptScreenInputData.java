/*
 * Input for the duty accept screen, built from a PilotDuty.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.actions.dto;

import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;

import lombok.ToString;

@ToString
public class DutyAcceptScreenInputData extends DutyBaseInputDto {

  /**
   * duty must be non-null, as the base constructor reads its pilot id.
   */
  public DutyAcceptScreenInputData(PilotDuty duty) {
    super(duty);
  }
}
