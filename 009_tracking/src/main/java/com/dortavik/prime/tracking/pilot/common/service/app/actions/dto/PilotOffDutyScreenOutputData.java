/*
 * Output for the off-duty screen, adding a duty expense summary and timer info to
 * DutyBaseOutputDto.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.actions.dto;

import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.DutyExpenseSummaryDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.TimerInfoDto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Lombok's builder and all-args constructor cover only the two fields declared here, so inherited
 * fields must be set separately.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PilotOffDutyScreenOutputData extends DutyBaseOutputDto {

  private DutyExpenseSummaryDto dutyExpenseSummaryDto;

  private TimerInfoDto timerInfoDto;

}
