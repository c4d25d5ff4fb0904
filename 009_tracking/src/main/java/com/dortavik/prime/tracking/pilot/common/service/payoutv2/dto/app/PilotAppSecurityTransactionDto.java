/*
 * Holds the display blocks for one security transaction row shown in the pilot app. Lombok
 * generates accessors, a builder, and both a no-argument and an all-argument constructor.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app;

import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppBlockDto;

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
public class PilotAppSecurityTransactionDto {
    private PilotAppBlockDto amount;
    private PilotAppBlockDto closingBalance;
    private PilotAppBlockDto dutyId;
    private String reason;
    private Long appDisplayTimestamp;
    private PilotAppBlockDto transactionType;
    private String iconURL;
    /**
     * Boxed Boolean, so an instance that is built or constructed without setting it keeps null,
     * which callers must handle apart from false.
     */
    private Boolean isRedirectionToAnotherScreen;
    private PilotAppBlockDto txnId;
}
