/*
 * Carries a pilot's duty summary blocks and transaction components, or an error message when there
 * is no data to show.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app;

import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppBlockDto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
public class PilotAppTransactionDto {
    private PilotAppBlockDto earnings;
    private PilotAppBlockDto cwhCoveredCount;
    private PilotAppBlockDto distanceDriven;
    private PilotAppBlockDto dutyHrs;
    private List<DutyTransactionComponentDto> dutyTransactionComponentDto;
    private String errorMessage;

    /**
     * Ignores this instance's fields and leaves them unchanged, building a fresh object where only
     * errorMessage is set. Every data block is null, so callers can test the result for an error
     * state.
     */
    PilotAppTransactionDto initialize(String errorMessage) {
        return PilotAppTransactionDto.builder()
                .earnings(null)
                .cwhCoveredCount(null)
                .distanceDriven(null)
                .dutyHrs(null)
                .dutyTransactionComponentDto(null)
                .errorMessage(errorMessage)
                .build();
    }
}
