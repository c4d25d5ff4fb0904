/*
 * Base for duty screen inputs, wrapping a PilotDuty.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.actions.dto;

import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@ToString
public class DutyBaseInputDto extends ActionBaseDto {

  /**
   * Copies the duty's pilot id and passes a null language, which the base turns into English; a
   * later setDuty leaves pilotId unchanged.
   */
  public DutyBaseInputDto(PilotDuty duty) {
    super(duty.getPilotId(), null);
    this.duty = duty;
  }

  @Getter
  @Setter
  private PilotDuty duty;
}
