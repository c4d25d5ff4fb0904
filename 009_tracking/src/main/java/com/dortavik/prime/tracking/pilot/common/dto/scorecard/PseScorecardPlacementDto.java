/*
 * Holds the placement part of a journey scorecard: hub and cwh codes, placement and placed times,
 * the delay with its reason enum, the responsible PSE as a numeric id, and the driving pilot's id,
 * employee code, name and home hub.
 */
package com.dortavik.prime.tracking.pilot.common.dto.scorecard;

import com.dortavik.prime.tracking.pilot.common.enums.vehicle.PlacementAssuranceDelayReason;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class PseScorecardPlacementDto {

  private String hubCode;
  private String cwhCode;
  private Long placementTime;
  private Long placedTime;
  private Long placementDelay;
  private PlacementAssuranceDelayReason reason;
  private Long responsiblePSE;
  private Long drivingPilotId;
  private String drivingPilotEmpCode;
  private String drivingPilotName;
  private String drivingPilotHomeHub;

}
