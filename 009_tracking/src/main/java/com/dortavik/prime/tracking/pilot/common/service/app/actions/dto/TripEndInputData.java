package com.dortavik.prime.tracking.pilot.common.service.app.actions.dto;

import com.dortavik.prime.tracking.pilot.common.enums.translation.SupportedLanguage;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Input of the trip-end info action: the activity that ended, for its pilot, in the given
 * language (English when none is given).
 */
@NoArgsConstructor
@ToString
public class TripEndInputData extends ActionBaseDto {

  @Getter
  @Setter
  private Long activityId;

  public TripEndInputData(Long activityId, Long pilotId, SupportedLanguage language) {
    super(pilotId, language);
    this.activityId = activityId;
  }
}
