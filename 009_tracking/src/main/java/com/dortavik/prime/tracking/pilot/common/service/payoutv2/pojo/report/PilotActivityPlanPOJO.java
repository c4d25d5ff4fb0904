/*
 * Detached copy of a PilotActivityPlan entity that keeps only its id, the activity it belongs to
 * and the pilot's role in it.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.report;

import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class PilotActivityPlanPOJO {

  private Long id;

  private Long pilotActivityId;

  private PilotRole pilotRole;

  /**
   * Maps the three fields through the builder, and null values pass through unchanged.
   */
  public static PilotActivityPlanPOJO from(PilotActivityPlan plan) {
    return PilotActivityPlanPOJO.builder().id(plan.getId()).pilotActivityId(plan.getPilotActivityId())
        .pilotRole(plan.getPilotRole()).build();
  }
}
