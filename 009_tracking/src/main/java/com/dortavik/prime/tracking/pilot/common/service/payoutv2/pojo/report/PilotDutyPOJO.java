/*
 * Copies a PilotDuty record into a Lombok-built object that carries only its id, pilot id, three
 * timestamps and duty state. The static from method is the only bridge from the persistence model:
 * it reads each getter once and sets the matching builder field.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.report;

import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class PilotDutyPOJO {

  private Long id;

  private Long pilotId;

  private DateTime actualCompletionTimestamp;

  private DateTime actualReportTimestamp;

  private DateTime expectedReportTimestamp;

  private PilotDutyState dutyState;

  /**
   * pilotDuty is dereferenced without a null check, so passing null throws NullPointerException;
   * each field holds whatever value the matching model getter returned.
   */
  public static PilotDutyPOJO from(PilotDuty pilotDuty) {
    return PilotDutyPOJO.builder().id(pilotDuty.getId()).pilotId(pilotDuty.getPilotId())
        .actualCompletionTimestamp(pilotDuty.getActualCompletionTimestamp())
        .actualReportTimestamp(pilotDuty.getActualReportTimestamp())
        .expectedReportTimestamp(pilotDuty.getExpectedReportTimestamp())
        .dutyState(pilotDuty.getDutyState()).build();
  }
}
