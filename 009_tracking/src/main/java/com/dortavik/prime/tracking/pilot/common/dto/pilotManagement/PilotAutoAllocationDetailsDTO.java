/*
 * Reports one auto-allocation run as previous and next run times plus an updates count; any of
 * these stays null until set.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilotManagement;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class PilotAutoAllocationDetailsDTO {

  private DateTime previousRun;
  private DateTime nextRun;
  private Integer updates;
}
