package com.dortavik.prime.tracking.pilot.common.service.app.actions.dto;

import com.dortavik.prime.tracking.pilot.common.enums.translation.SupportedLanguage;

import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Input of the scrap-tyre submit dialog: the pilot and the language of the dialog text (English
 * when none is given).
 */
@NoArgsConstructor
@ToString
public class ScrapTyreDialogInputData extends ActionBaseDto {

  public ScrapTyreDialogInputData(Long pilotId, SupportedLanguage language) {
    super(pilotId, language);
  }
}
