/*
 * Extends NodeDto with one activity plan entry: plan id, node status, vehicle node tracking id,
 * pilot role and order; Lombok adds only getters and setters.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilot;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.ActivityNodeStatus;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PilotActivityPlanDTO extends NodeDto {

  private Long            activityPlanId;
  private ActivityNodeStatus nodeStatus;
  private Long            vehicleNodeTrackingId;
  private PilotRole       pilotRole;
  /**
   * Boxed Integer, so it stays null until set.
   */
  private Integer         sequence;
}
