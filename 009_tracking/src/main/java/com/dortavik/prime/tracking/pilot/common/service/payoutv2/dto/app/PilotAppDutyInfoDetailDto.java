/*
 * Pairs a display name and a list of duty entries with a separate error-message string; Lombok
 * generates accessors, a builder and an all-args constructor.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
public class PilotAppDutyInfoDetailDto {

    private String displayName;
    private List<PilotAppDutyInfoDto> dutyInfoDtos;
    private String emptyListErrorMessage;
}
