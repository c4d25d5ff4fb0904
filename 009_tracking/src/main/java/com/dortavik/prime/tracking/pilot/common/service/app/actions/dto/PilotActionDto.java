package com.dortavik.prime.tracking.pilot.common.service.app.actions.dto;

import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * This class defines the input output data and action to be taken by client (like android app)
 */

@Getter
@Setter
@ToString
@AllArgsConstructor
public class PilotActionDto<T> {

  private PilotDutyActionType actionType;

  private T actionData;

  /**
   * Raw type, so the next action may carry a different payload type than this one.
   */
  private PilotActionDto nextAction;

}
