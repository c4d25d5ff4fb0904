/*
 * Mutable trip record for temperature reporting that holds trip, client, vehicle and commodity
 * identity, trip times, a report URL and a temperature range, with Lombok supplying constructors,
 * accessors and toString.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import java.math.BigInteger;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class TemperatureReportTripsDto {

    private BigInteger lineHaulTripId;

    private String tripCode;

    private String clientCode;

    private BigInteger clientId;

    private String clientName;

    private String vehicleNumber;

    private String vehicleType;

    /**
     * The start and end times are BigInteger values, not date types, so callers must convert them
     * themselves.
     */
    private BigInteger tripStartTime;

    private BigInteger tripEndTime;

    private String reportUrl;

    private String commodity;

    private BigInteger commodityId;

    /**
     * The bounds are boxed Float, so each may be null when it is not set.
     */
    private Float minTemperature;

    private Float maxTemperature;

}
