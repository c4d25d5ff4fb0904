/*
 * Describes one duty: the earning amount and duty id as block DTOs, plus numeric totals, start and
 * end dates, hours driven and an on-hold flag.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app;

import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppBlockDto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
public class PilotAppDutyInfoDto {
    private PilotAppBlockDto earningAmount;
    private Long processedAmount;
    private PilotAppBlockDto dutyId;
    private Long distanceDriven;
    private Long dutyStartDate;
    private Long dutyEndDate;
    private Long hrsDriven;
    /**
     * If the builder never sets this, it stays false, while unset Long fields stay null.
     */
    private boolean onHold;
}
