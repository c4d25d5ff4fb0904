/*
 * Holds a vehicle node tracking id and its break-bulk time, with Lombok generating accessors, a
 * builder and both constructors.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.joda.time.DateTime;

/**
 * The ConstructorProperties names follow field order, so renaming or reordering fields requires
 * updating them for tools that bind by name.
 */
@Getter
@Setter
@Builder
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"vehicleNodeTrackingId", "breakBulkTimestamp"})))
@NoArgsConstructor
public class BreakBulkDto {
    private Long vehicleNodeTrackingId;
    private DateTime breakBulkTimestamp;
}
