/*
 * Describes one hourly payout transaction. It adds duty details (duty id, section, trip completion
 * and first activity times, duty and rest hours) and a list of hourly components to the common
 * transaction fields. Only getters and setters are generated here, with no equals or hashCode.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto;

import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class HourlyTransactionDetailDto extends TransactionDetailDto {

  private Long dutyId;
  private String section;
  private Long tripCompletionTime;
  private Long firstActivityStartTime;
  private Long dutyHours;
  private Long restHours;
  private List<HourlyComponentDto> componentsList;

  /**
   * The builder is generated from this constructor, so it accepts all nineteen values, both the
   * shared ones and the hourly ones.
   */
  @Builder
  public HourlyTransactionDetailDto(Long payoutTransactionId, String pilotName, Long dutyId,
      String section, Long tripCompletionTime, Long firstActivityStartTime,
      Long dutyHours, Long restHours, List<HourlyComponentDto> componentsList, String pilotCode,
      String hubCode, Integer payoutAmount, PilotPayoutStatus status, Long updatedBy,
      String holdReason, Long pilotId, Long holdUpdatedBy,
      PilotPayoutTransactionType transactionType, String pilotContact) {
    // The superclass takes its arguments by position, in an order that differs from this
    // constructor's (pilotId comes last). Swapping any of the several Long arguments would still
    // compile.
    super(payoutTransactionId, pilotName, pilotCode, hubCode, payoutAmount, status, updatedBy,
        holdReason, holdUpdatedBy, transactionType, pilotContact, pilotId);
    this.dutyId = dutyId;
    this.section = section;
    this.tripCompletionTime = tripCompletionTime;
    this.dutyHours = dutyHours;
    this.restHours = restHours;
    this.componentsList = componentsList;
    this.firstActivityStartTime = firstActivityStartTime;
  }
}
