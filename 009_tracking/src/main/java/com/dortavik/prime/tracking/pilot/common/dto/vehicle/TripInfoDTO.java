/*
 * Describes a trip's vehicle type, code, pitstop, completion, current and latest status, and
 * last-update time as a Joda DateTime; Lombok adds a builder, accessors and both constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vehicle;

import com.dortavik.prime.tracking.pilot.common.enums.planning.TripStatus;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

import org.joda.time.DateTime;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Setter
public class TripInfoDTO {

    String vehicleType;
    String tripCode;
    Long pitstopId;
    /**
     * Nothing here keeps this within 0 to 100, and as a boxed Integer it may be null.
     */
    Integer tripCompletionPercentage;
    TripStatus tripStatus;
    TripStatus latestTripStatus;
    DateTime lastUpdateTimestamp;
    String displayVehicleType;

}
