/*
 * Output of the duty accept screen, carrying timer details and a duty expense summary.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.actions.dto;

import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.DutyExpenseSummaryDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.TimerInfoDto;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The builder sets only these two fields, so pilotId and language are set with setters after
 * build().
 */
@Builder
@ToString
public class DutyAcceptScreenOutputData extends DutyBaseOutputDto {

  @Getter
  @Setter
  private TimerInfoDto timerInfoDto;

  @Getter
  @Setter
  private DutyExpenseSummaryDto dutyExpenseSummaryDto;
}
