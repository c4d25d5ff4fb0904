/*
 * Groups the payout components that make up one pilot payout, keyed by that payout's id.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"pilotPayoutId", "components"}
)))
public class PilotPayoutBreakupDto {
    // These fields have no access modifier, so code in this package can reach them directly as
    // well as through the generated accessors.
    Long pilotPayoutId;
    List<PilotPayoutComponentDto> components;
}
