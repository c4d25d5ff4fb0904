/*
 * Bundles two display blocks, earnings and CWH covered, with the per-activity details behind them,
 * for the pilot app's activity view.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app;

import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppBlockDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.PilotActivityDetailDto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
public class PilotAppActivityDetailDto {

  private PilotAppBlockDto earnings;
  private PilotAppBlockDto cwhCovered;
  private List<PilotActivityDetailDto> activityDetailDtos;
}
