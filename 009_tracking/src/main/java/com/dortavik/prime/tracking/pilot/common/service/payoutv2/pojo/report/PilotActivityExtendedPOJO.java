/*
 * Detached copy of a PilotActivityExtended entity with its id, the activity it extends, the
 * estimated TAT and the unscheduled stoppage time. The copy is made through the Lombok builder in
 * from().
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.report;

import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityExtended;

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
public class PilotActivityExtendedPOJO {

  private Long id;

  private Long pilotActivityId;

  /** Estimated TAT in millis. */
  private Long estimatedTat;

  /** Unscheduled stoppage time in minutes. */
  private Long unscheduledStoppageTime;

  /**
   * Copies the four values one to one, so a null field stays null. A null entity fails with
   * NullPointerException on the first getter.
   */
  public static PilotActivityExtendedPOJO from(PilotActivityExtended extended) {
    return PilotActivityExtendedPOJO.builder().id(extended.getId())
        .pilotActivityId(extended.getPilotActivityId()).estimatedTat(extended.getEstimatedTat())
        .unscheduledStoppageTime(extended.getUnscheduledStoppageTime()).build();
  }
}
