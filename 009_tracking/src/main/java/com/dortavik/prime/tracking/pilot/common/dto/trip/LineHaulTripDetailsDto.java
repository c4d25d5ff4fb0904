/*
 * Carries summary details of one line-haul trip: status, return flag, route distance, placement
 * and dispatch times, and loading and unloading cities. It is filled from JSON or through the
 * all-field constructor.
 */
package com.dortavik.prime.tracking.pilot.common.dto.trip;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.pilot.common.enums.planning.TripStatus;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

/**
 * JSON properties not declared here are skipped rather than making deserialization fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@ToString
public class LineHaulTripDetailsDto {

    private Long id;                // Trip Ref ID
    private TripStatus tripStatus;
    private Boolean isReturn;
    private Long routeDistance;
    private DateTime placementTimestamp;
    private DateTime dispatchTimestamp;
    private String loadingWarehouseCity;
    private String unloadingWarehouseCity;
}
