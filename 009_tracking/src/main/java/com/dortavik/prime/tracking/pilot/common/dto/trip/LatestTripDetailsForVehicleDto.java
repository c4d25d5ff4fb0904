package com.dortavik.prime.tracking.pilot.common.dto.trip;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Unknown JSON properties are ignored on read. Each of the three trips may be null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class LatestTripDetailsForVehicleDto {

    private LineHaulTripDetailsDto pendingTrip;        // Latest PENDING trip on the vehicle
    private LineHaulTripDetailsDto closedTrip;         // Latest CLOSED trip for the vehicle
    private LineHaulTripDetailsDto runningTrip;        // Latest RUNNING trip for the vehicle
}
