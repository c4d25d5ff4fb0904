/*
 * Carries a snapshot of a vehicle's trip state: sensor readings, GPS and tracer times, the
 * assigned pilot, journey progress and pitstop data. Objects can be built three ways: the no-args
 * constructor plus setters, the Lombok builder, or the explicit all-args constructor. The
 * builder's build() passes every field to that constructor in declaration order.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vehicle;

import java.beans.ConstructorProperties;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;

/**
 * Lombok generates accessors, toString, a builder and an empty constructor. The builder relies on
 * the explicit constructor below, so its parameters must stay in field order.
 */
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
public class VehicleStateDto {
    private Float temperature;
    private String lastKnownLocationString;
    /**
     * A primitive, so it reads false when never set. A Boolean field here could instead stay null
     * to mean unknown.
     */
    private boolean isGpsWorking;
    private DateTime vehicleLastGpsDataReceivedTime;
    /**
     * The boxed type allows null, meaning no door reading. Lombok names its getter
     * getIsDoorOpened.
     */
    private Boolean isDoorOpened;
    private String pilotName;
    private String pilotPhoneNumber;
    private Long pilotId;
    private Integer completionPercent;
    private Long journeyId;
    private String tripStatus;
    private DateTime criticalDepartureTimestamp;
    private DateTime tracerLastDataReceivedTimestamp;
    private String currentSectionName;
    private String nextPitstopCode;
    private String nearestPitstop;
    /**
     * Stored as a raw Long rather than a DateTime, unlike the other timestamps.
     */
    private Long lastPitstopTimestamp;

    /**
     * Maps each constructor parameter to a property name. Bean-aware libraries can then build the
     * object through this constructor. Any added field needs a matching name here and a parameter
     * in the same position.
     */
    @ConstructorProperties({"temperature", "lastKnownLocationString", "isGpsWorking", "vehicleLastGpsDataReceivedTime",
            "isDoorOpened", "pilotName", "pilotPhoneNumber", "pilotId", "completionPercent", "journeyId", "tripStatus",
            "criticalDepartureTimestamp", "tracerLastDataReceivedTimestamp", "currentSectionName", "nextPitstopCode",
            "nearestPitstop", "lastPitstopTimestamp"})
    public VehicleStateDto(final Float temperature, final String lastKnownLocationString, final boolean isGpsWorking,
            final DateTime vehicleLastGpsDataReceivedTime, final Boolean isDoorOpened, final String pilotName,
            final String pilotPhoneNumber, final Long pilotId, final Integer completionPercent, final Long journeyId,
            final String tripStatus, final DateTime criticalDepartureTimestamp,
            final DateTime tracerLastDataReceivedTimestamp, final String currentSectionName,
            final String nextPitstopCode, final String nearestPitstop, final Long lastPitstopTimestamp) {
        // Each argument is stored as given, with no null checks or defaults.
        this.temperature = temperature;
        this.lastKnownLocationString = lastKnownLocationString;
        this.isGpsWorking = isGpsWorking;
        this.vehicleLastGpsDataReceivedTime = vehicleLastGpsDataReceivedTime;
        this.isDoorOpened = isDoorOpened;
        this.pilotName = pilotName;
        this.pilotPhoneNumber = pilotPhoneNumber;
        this.pilotId = pilotId;
        this.completionPercent = completionPercent;
        this.journeyId = journeyId;
        this.tripStatus = tripStatus;
        this.criticalDepartureTimestamp = criticalDepartureTimestamp;
        this.tracerLastDataReceivedTimestamp = tracerLastDataReceivedTimestamp;
        this.currentSectionName = currentSectionName;
        this.nextPitstopCode = nextPitstopCode;
        this.nearestPitstop = nearestPitstop;
        this.lastPitstopTimestamp = lastPitstopTimestamp;
    }
}
