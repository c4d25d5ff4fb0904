/*
 * Carries one duty's payout transaction for the payout report, adding duty, time, component,
 * activity, journey and detention data to the inherited TransactionDetailDto fields. Only the
 * builder fills both parts at once. Lombok's all-args constructor takes just the eight fields
 * declared here and leaves every inherited field unset.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto;

import com.dortavik.prime.tracking.pilot.common.dto.DutyExpenseJourneyReport;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A duty's payout transaction as the payout report needs it: the transaction fields, its signed
 * components, the duty's activity figures, journey (trip context) and detention rows.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class PayoutReportTransactionDetailDto extends TransactionDetailDto {

    private Long dutyId;
    private String section;
    private Long tripCompletionTime;
    private Long firstActivityStartTime;
    private List<ComponentDto> componentsList;
    private ActivityTransactionReportDto activityTransactionReportDto;
    private List<DutyExpenseJourneyReport> tripContextFromDuty;
    private List<PayoutDetentionReportDto> detentionReportDto;

    /**
     * builder() is public even though this constructor is package-private. The super call passes
     * the inherited values in the parent constructor's order, which differs from this parameter
     * list (pilotId goes last). Any change to the parent constructor must be mirrored here, and
     * positional callers of this constructor must follow its own order.
     */
    @Builder
    PayoutReportTransactionDetailDto(Long payoutTransactionId, String pilotName, Long dutyId, String section,
            Long tripCompletionTime, Long firstActivityStartTime, List<ComponentDto> componentsList,
            String pilotCode, String hubCode, Integer payoutAmount, PilotPayoutStatus status,
            Long updatedBy, String holdReason, Long pilotId, Long holdUpdatedBy,
            PilotPayoutTransactionType transactionType, String pilotContact,
            ActivityTransactionReportDto activityTransactionReportDto,
            List<DutyExpenseJourneyReport> tripContextFromDuty, List<PayoutDetentionReportDto> detentionReportDto) {
        super(payoutTransactionId, pilotName, pilotCode, hubCode, payoutAmount, status, updatedBy,
                holdReason, holdUpdatedBy, transactionType, pilotContact, pilotId);
        this.dutyId = dutyId;
        this.section = section;
        this.tripCompletionTime = tripCompletionTime;
        this.firstActivityStartTime = firstActivityStartTime;
        this.componentsList = componentsList;
        this.activityTransactionReportDto = activityTransactionReportDto;
        this.tripContextFromDuty = tripContextFromDuty;
        this.detentionReportDto = detentionReportDto;
    }
}
