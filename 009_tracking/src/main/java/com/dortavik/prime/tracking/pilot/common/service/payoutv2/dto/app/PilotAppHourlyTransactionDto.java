/*
 * One hourly transaction in display form, with its component breakdown, payout status and
 * calculation detail lines.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app;

import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppBlockDto;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class PilotAppHourlyTransactionDto {

  private PilotAppBlockDto section;
  private PilotAppBlockDto appDisplayTimestamp;
  private PilotAppBlockDto totalAmount;
  private PilotAppBlockDto dutyCompletionTime;
  private PilotAppBlockDto dutyId;
  private List<PilotAppComponentDto> componentList;
  /**
   * A plain status enum, unlike the display blocks around it.
   */
  private PilotPayoutStatus status;
  private PilotAppBlockDto errorMessage;
  /**
   * A boxed Integer that may be null, so unboxing it without a check throws.
   */
  private Integer tripCount;
  private List<PilotAppBlockDto> calculationDetailList;
}
