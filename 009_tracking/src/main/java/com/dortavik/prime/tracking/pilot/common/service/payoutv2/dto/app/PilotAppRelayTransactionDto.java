/*
 * Describes one relay transaction row: display blocks for section, timestamp, total and duty id, a
 * list of component entries, a raw payout status enum and an error-message block.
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
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class PilotAppRelayTransactionDto {
    
    private PilotAppBlockDto section;
    private PilotAppBlockDto appDisplayTimestamp;
    private PilotAppBlockDto totalAmount;
    private PilotAppBlockDto dutyId;
    private List<PilotAppComponentDto> componentList;
    /**
     * Unlike the other scalar values here, status is an enum rather than a display block.
     */
    private PilotPayoutStatus status;
    private PilotAppBlockDto errorMessage;
}
