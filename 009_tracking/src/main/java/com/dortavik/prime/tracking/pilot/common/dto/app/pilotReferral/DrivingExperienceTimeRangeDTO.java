/*
 * Pairs a DrivingExperienceTimeRange value with its translated display text; Lombok generates the
 * all-arguments constructor, getters and setters.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app.pilotReferral;

import com.dortavik.prime.tracking.pilot.common.enums.app.pilotReferral.DrivingExperienceTimeRange;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@AllArgsConstructor
@Getter
@Setter
public class DrivingExperienceTimeRangeDTO {

  private DrivingExperienceTimeRange range;
  private String translatedText;

}
