/*
 * Holds the pilot id and language that the action input and output classes inherit through
 * subclassing.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.actions.dto;

import com.dortavik.prime.tracking.pilot.common.enums.translation.SupportedLanguage;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@ToString
public class ActionBaseDto {

  @Getter
  @Setter
  private Long pilotId;

  @Getter
  @Setter
  private SupportedLanguage language;

  /**
   * Only this constructor applies the English default; the no-argument constructor and setLanguage
   * keep a null language as given.
   */
  public ActionBaseDto(Long pilotId, SupportedLanguage language) {
    this.pilotId = pilotId;
    // falls back to English when no language is given
    this.language = language == null ? SupportedLanguage.ENGLISH : language;
  }

}
