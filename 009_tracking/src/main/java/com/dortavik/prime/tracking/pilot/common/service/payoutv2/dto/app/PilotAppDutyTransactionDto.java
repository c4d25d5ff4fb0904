/*
 * Carries a display name with duty start and completion timestamps as nullable Longs; Lombok
 * generates accessors, a builder and an all-args constructor.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
public class PilotAppDutyTransactionDto {
    private String displayName;
    private Long dutyStartTimestamp;
    private Long dutyCompletionTimestamp;
}
