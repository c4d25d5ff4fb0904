/*
 * Adds relay data (duty, section, trip-completion and first-activity times, relay components and
 * an activity report) to the shared payout transaction fields. The builder constructor takes all
 * eighteen values, passes the parent's twelve to super and sets the other six itself.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto;

import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
public class RelayTransactionDetailDto extends TransactionDetailDto {
  private Long dutyId;
  private String section;
  private Long tripCompletionTime;
  private Long firstActivityStartTime;
  /**
   * Lacks the private modifier, so classes in the same package can reach it directly as well as
   * through the Lombok accessors.
   */
  List<RelayComponentDto> componentsList;
  private ActivityTransactionReportDto activityTransactionReportDto;

  @Builder
  RelayTransactionDetailDto(Long payoutTransactionId, String pilotName, Long dutyId, String section,
      Long tripCompletionTime, Long firstActivityStartTime, List<RelayComponentDto> componentsList, String pilotCode,
      String hubCode, Integer payoutAmount, PilotPayoutStatus status, Long updatedBy, String holdReason,
      Long pilotId, Long holdUpdatedBy, PilotPayoutTransactionType transactionType, String pilotContact,
      ActivityTransactionReportDto activityTransactionReportDto) {
    // Arguments follow the parent's field declaration order, which its Lombok all-args constructor
    // uses; several are Long or String, so reordering those fields would swap values without a
    // compile error.
    super(payoutTransactionId, pilotName, pilotCode, hubCode, payoutAmount, status, updatedBy, holdReason, holdUpdatedBy,
        transactionType, pilotContact, pilotId);
    this.dutyId = dutyId;
    this.section = section;
    this.tripCompletionTime = tripCompletionTime;
    this.componentsList = componentsList;
    this.firstActivityStartTime = firstActivityStartTime;
    this.activityTransactionReportDto = activityTransactionReportDto;
  }
}
