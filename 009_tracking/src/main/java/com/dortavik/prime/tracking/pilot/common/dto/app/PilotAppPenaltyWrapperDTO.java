/*
 * Wraps the list of penalty entries returned to the app.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PilotAppPenaltyWrapperDTO {

  private List<PilotAppPenaltyDTO> penalties;
}
