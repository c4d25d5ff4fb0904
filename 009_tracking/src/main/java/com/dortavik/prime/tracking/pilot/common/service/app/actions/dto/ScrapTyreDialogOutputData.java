/*
 * Output data for the scrap tyre submit dialog, built on ActionBaseDto. Equality and toString
 * include the inherited fields.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.actions.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper=true)
@ToString(callSuper=true)
@AllArgsConstructor
@NoArgsConstructor
public class ScrapTyreDialogOutputData extends ActionBaseDto {

  // dialog text
  private String scrapTyreSubmitDialogText;

  /**
   * A boxed Boolean, so it can be null when unset rather than false.
   */
  private Boolean isScrapTyreSubmitDialogVisible;

}
