/*
 * Bundles one pilot's detail with lists of its advance-summary, distance-covered and fuel detail
 * rows.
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
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PdfConvertedCombinedDto {

  private PilotDetailDto pilotDetailDto;
  private List<AdvanceSummaryDetailDto> advanceSummaryDetailDtos;
  /**
   * This list comes before fuel here but after it in PdfDto, so the two all-args constructors take
   * these lists in opposite order.
   */
  private List<DistanceCoveredDetailDto> distanceCoveredDetailDtos;
  private List<FuelDetailDto> fuelDetailDtos;

}
