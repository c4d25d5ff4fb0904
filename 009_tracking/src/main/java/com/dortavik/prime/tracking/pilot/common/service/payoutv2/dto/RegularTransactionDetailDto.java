/*
 * Carries a duty-level payout transaction row: the shared transaction fields live in
 * TransactionDetailDto, and this subclass adds duty, section, timing, components and an activity
 * report.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto;

import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.List;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class RegularTransactionDetailDto extends TransactionDetailDto {

    private Long dutyId;
    private String section;
    private Long tripCompletionTime;
    private Long firstActivityStartTime;
    /**
     * Package-private, unlike its siblings, but still gets a getter and setter from the
     * class-level Lombok annotations.
     */
    List<RegularComponentDto> componentsList;
    private ActivityTransactionReportDto activityTransactionReportDto;

    /**
     * The builder goes through this constructor, so it is the only construction path that fills
     * both parent and child fields. The all-args constructor sets only this class's six fields.
     */
    @Builder
    RegularTransactionDetailDto(Long payoutTransactionId, String pilotName, Long dutyId, String section,
            Long tripCompletionTime, Long firstActivityStartTime, List<RegularComponentDto> componentsList,
            String pilotCode, String hubCode, Integer payoutAmount, PilotPayoutStatus status,
            Long updatedBy, String holdReason, Long pilotId, Long holdUpdatedBy,
            PilotPayoutTransactionType transactionType, String pilotContact,
            ActivityTransactionReportDto activityTransactionReportDto) {
        // Arguments are reordered to match the parent constructor, with pilotId passed last. The
        // parameter order there has to be kept, or values would land in the wrong fields.
        super(payoutTransactionId, pilotName, pilotCode, hubCode, payoutAmount, status, updatedBy,
                holdReason, holdUpdatedBy, transactionType, pilotContact, pilotId);
        this.dutyId = dutyId;
        this.section = section;
        this.tripCompletionTime = tripCompletionTime;
        this.componentsList = componentsList;
        this.firstActivityStartTime = firstActivityStartTime;
        this.activityTransactionReportDto = activityTransactionReportDto;
    }
}
