/*
 * Output of the duty start screen, with a round-trip required amount, timer details and a duty
 * expense summary.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.actions.dto;

import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.DutyExpenseSummaryDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.TimerInfoDto;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The builder fills just these three fields, so the inherited pilotId and language need setters
 * after build().
 */
@Builder
@ToString
public class DutyStartScreenOutputData extends DutyBaseOutputDto {

  @Getter
  @Setter
  private Double roundTripRequiredAmount;

  @Getter
  @Setter
  private TimerInfoDto timerInfoDto;

  @Getter
  @Setter
  private DutyExpenseSummaryDto dutyExpenseSummaryDto;

}
