/*
 * Holds one node tracking override entry, recording who added it, when, which override type
 * applies and the reason, with Lombok generating accessors, both constructors and a builder.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vehicle;

import com.dortavik.prime.tracking.pilot.common.enums.vehicle.NodeTrackingOverrideType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class VehicleNodeTrackingOverridesInfoDTO {

    private String addedBy;

    private Long additionTimestamp;

    private NodeTrackingOverrideType nodeTrackingOverrideType;

    private String reason;
}
