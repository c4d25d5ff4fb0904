/*
 * Mutable carrier that gathers vehicle, temperature, trip, route and location values into one
 * object; Lombok generates getters, setters, a builder, an empty constructor and an all-arguments
 * constructor. Every field is an object type, so anything the builder or setters never set stays
 * null rather than zero or false.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vehicletracking;

import com.dortavik.prime.tracking.common.enums.vehicle.ClientBusinessType;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.enums.ModeOfOperation;
import com.dortavik.prime.tracking.pilot.common.enums.planning.TripStatus;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.VehicleTripStatus;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

/**
 * The all-arguments constructor takes its parameters in field declaration order, so reordering or
 * inserting fields changes that signature for every positional caller, while builder calls are
 * unaffected.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TripTrackingDto {

    private String vehicleNumber;
    private String vehicleType;
    private String displayVehicleType;
    private String vehicleBlockedStatus;
    private String vehicleBlockedType;
    /**
     * Joda DateTime values carry their own time zone and chronology, so comparing these timestamps
     * should use isBefore or isAfter rather than equals.
     */
    private DateTime vehicleBlockedTimestamp;
    private String vehicleBlockedBy;
    private String comment;
    private Double distanceFactor;
    private String commodityName;
    /**
     * The three temperature fields use different types, Float, Double and Integer, so comparing or
     * combining them needs explicit conversion and a null check.
     */
    private Float currentTemperature;
    private Double actualSetTemperature;
    private Integer idealSetTemperature;
    private ModeOfOperation modeOfOperation;
    private DateTime tracerTimestamp;
    private Boolean isEuroScanAlive;
    private JourneyType journeyType;
    private Long journeyId;
    private ClientBusinessType silo;
    private String clientCode;
    private Integer clientId;
    private String tripCode;
    private TripStatus tripStatus;
    private Boolean tripVerified;
    private DateTime plannedPlacementTime;
    private DateTime actualPlacementTime;
    private DateTime dispatchTime;
    private DateTime tripVerificationTime;
    private DateTime tripExpectedEndTime;
    private DateTime tripEndTime;
    private String routeSeq;
    private String prevPitstop;
    private DateTime prevPitstopDeparture;
    private String nextPitstop;
    private DateTime nextPitstopEta;
    private String nearestPitstop;
    private VehicleTripStatus runningStatus;
    private Long delayMillis;
    private Integer completionPercent;
    private String gpsStatus;
    private Double locationLatitude;
    private Double locationLongitude;
    private DateTime locationTimestamp;
    private String locationString;
    private Double odometerKms;
    private Double totalRunningKms;
    private Double distanceFromLastMaintenanceKms;
    private Boolean isBabyCareClient;

}
