/*
 * Input for the CwhLeft action, adding vntId to the inherited pilot id and language.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.actions.dto;

import com.dortavik.prime.tracking.pilot.common.enums.translation.SupportedLanguage;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The Lombok constructor takes only vntId and leaves pilotId and language null, while the
 * three-argument one passes language through the English default.
 */
@AllArgsConstructor
@ToString
public class CwhLeftActionInputData extends ActionBaseDto {

  @Getter
  @Setter
  private Long vntId;

  public CwhLeftActionInputData(Long pilotId, Long vntId, SupportedLanguage language) {
    super(pilotId, language);
    this.vntId = vntId;
  }
}
