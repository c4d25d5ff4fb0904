/*
 * Input for the duty expense screen, built from a PilotDuty whose pilot id it inherits.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.actions.dto;

import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;

public class DutyExpenseScreenInputData extends DutyBaseInputDto {

  public DutyExpenseScreenInputData(PilotDuty duty) {
    super(duty);
  }
}
