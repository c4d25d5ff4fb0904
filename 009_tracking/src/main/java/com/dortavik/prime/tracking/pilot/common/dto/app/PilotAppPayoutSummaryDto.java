/*
 * Holds one payout summary, built through Lombok's builder or either constructor.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PilotAppPayoutSummaryDto {
    private Long pilotPayoutId;
    private DateTime endDate;
    private Integer totalPayoutAmount;
    /**
     * As a primitive, this defaults to false when left unset, while the Long and Integer fields
     * stay null.
     */
    private boolean processedTransactionPresent;
}
