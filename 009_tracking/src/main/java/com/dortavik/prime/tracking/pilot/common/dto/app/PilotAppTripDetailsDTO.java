/*
 * Bundles one trip with its activity plan, penalties and total points; locationMap starts as an
 * empty HashMap rather than null.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class PilotAppTripDetailsDTO {

  private PilotAppTripDTO trip;
  private List<PilotAppActivityPlanDTO> plan;
  private Map<String, LocationDTO> locationMap = new HashMap<>();
  private List<PilotAppPenaltyDTO> penalties;
  private Integer totalPoints;

}
