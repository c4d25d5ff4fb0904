/*
 * Describes one trip's span by trip code: Joda start and end times, each paired with a GeoJSON
 * point and an address, with Lombok accessors, builder and constructors.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;
import org.springframework.data.mongodb.core.geo.GeoJsonPoint;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class TripDurationsDto {
    DateTime startTime;
    DateTime endTime;
    String tripCode;
    GeoJsonPoint startLatLong;
    String startAddress;
    GeoJsonPoint endLatLong;
    String endAddress;
}
