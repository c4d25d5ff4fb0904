/*
 * Holds the monthly summary link and its two display texts.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
@Builder
@AllArgsConstructor
public class PilotAppMonthlySummaryDto {

  private String monthlySummaryUrl;
  private String monthlySummaryNotGenerated;
  private String monthlySummaryText;

  /**
   * All three parameters are Strings and come in a different order from the fields (not-generated
   * text, text, url), so swapped arguments still compile.
   */
  public static PilotAppMonthlySummaryDto from(
      String monthlySummaryNotGenerated, String monthlySummaryText, String monthlySummaryUrl) {
    return PilotAppMonthlySummaryDto.builder()
        .monthlySummaryNotGenerated(monthlySummaryNotGenerated)
        .monthlySummaryText(monthlySummaryText)
        .monthlySummaryUrl(monthlySummaryUrl)
        .build();
  }
}
