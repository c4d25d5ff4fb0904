/*
 * Holds a name, an amount and a thumb flag for one sub-component line shown in the pilot app.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class PilotAppSubComponentDto {
    private String name;
    private Boolean isThumpUp = false;
    private Double amount;

}
