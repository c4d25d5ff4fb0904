/*
 * Bundles a pilot detail object, net payout and total adjustment amounts, and lists of advance
 * summaries and advance details; Lombok generates its builder, accessors and constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class PdfConvertDto {
  private PilotDetailDto pilotDetailDto;
  private Long netPayout;
  private Long totalAdjustment;
  private List<AdvanceSummaryDto> advanceSummaryDtoList;
  private List<AdvanceDetailDto> advanceDetailDtoList;

}
