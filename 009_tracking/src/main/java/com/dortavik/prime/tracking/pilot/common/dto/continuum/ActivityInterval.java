/*
 * Holds an ACTIVITY interval's planned and actual distance and the pilot's role. Lombok's @Data
 * equals and hashCode compare only these three fields, not the inherited ones.
 */
package com.dortavik.prime.tracking.pilot.common.dto.continuum;

import com.dortavik.prime.tracking.pilot.common.enums.continuum.ExtendedPilotRole;
import com.dortavik.prime.tracking.pilot.common.enums.continuum.PCIntervalType;

import lombok.Data;

@Data
public class ActivityInterval extends AbstractInterval {

  private static final long serialVersionUID = 1L;
  private Double distance;
  private Double actualDistance;
  private ExtendedPilotRole pilotRole;

  @Override
  public PCIntervalType getIntervalType() {
    return PCIntervalType.ACTIVITY;
  }
}
