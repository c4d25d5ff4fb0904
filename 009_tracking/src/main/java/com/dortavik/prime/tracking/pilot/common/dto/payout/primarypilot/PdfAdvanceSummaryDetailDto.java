/*
 * Holds one advance-summary row for a pilot, with every value, amounts included, kept as a String.
 * Lombok derives the accessors, builder and both constructors from the fields in declaration
 * order.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PdfAdvanceSummaryDetailDto {

  private String pilotCode;
  private String item;
  private String currentAdjustmentPayout;
  private String cumulativeTillDate;
  private String currentOpenAmount;
  private String previousOpenAmount;

}
