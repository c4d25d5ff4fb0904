/*
 * Pairs pilot info with activity plan entries; both lists stay null until set.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilot;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class PilotFuelTripDTO {

  List<BasicPilotInfoDTO> pilotList;
  List<PilotActivityPlanDTO> activityPlanList;
}
