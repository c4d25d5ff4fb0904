/*
 * A mutable data holder for one vehicle's tracking snapshot, grouping vehicle state, trip progress
 * and location or distance figures. Lombok generates getters, setters, a builder and both a
 * no-argument and an all-argument constructor. The all-argument constructor takes parameters in
 * field declaration order, so reordering or inserting fields changes its signature for every
 * caller. Every field is an object type, so any of them may be null.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.dortavik.prime.tracking.pilot.common.enums.ModeOfOperation;
import com.dortavik.prime.tracking.pilot.common.enums.planning.TripStatus;
import com.dortavik.prime.tracking.common.enums.vehicle.ClientBusinessType;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.VehicleTripStatus;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

/**
 * The builder leaves any field it is not given as null, because no field has a default value.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TripTrackingDto {

  // Vehicle Details
  private String             vehicleNumber;

  private String             vehicleType;

  private String             displayVehicleType;

  private String             vehicleBlockedStatus;

  private String             vehicleBlockedType;

  /**
   * Timestamps use Joda DateTime, so each value carries its own time zone.
   */
  private DateTime           vehicleBlockedTimestamp;

  private String             vehicleBlockedBy;

  private String             comment;

  private Double             distanceFactor;

  private String             commodityName;

  /**
   * The three temperature fields use Float, Double and Integer, so comparing them needs
   * conversion; for example, an ideal of 5 against an actual of 4.8.
   */
  private Float              currentTemperature;

  private Double             actualSetTemperature;

  private Integer            idealSetTemperature;

  private ModeOfOperation    modeOfOperation;

  private DateTime           tracerTimestamp;

  private Boolean            isEuroScanAlive;

  // Trip Details
  private JourneyType        journeyType;

  private Long               journeyId;

  private ClientBusinessType silo;

  private String             clientCode;

  private String             tripCode;

  private TripStatus         tripStatus;

  private Boolean            tripVerified;

  private DateTime           plannedPlacementTime;

  private DateTime           actualPlacementTime;

  private DateTime           dispatchTime;

  private DateTime           tripVerificationTime;

  private DateTime           tripExpectedEndTime;

  private DateTime           tripEndTime;

  private String             routeSeq;

  private String             prevPitstop;

  private DateTime           prevPitstopDeparture;

  private String             nextPitstop;

  private DateTime           nextPitstopEta;

  private String             nearestPitstop;

  private VehicleTripStatus  runningStatus;

  private Long               delayMillis;

  private Integer            completionPercent; // In % (Int not double)

  // Trip KPI
  private String             gpsStatus;

  /**
   * Latitude and longitude are separate nullable values, so check both before using a position.
   */
  private Double             locationLatitude;

  private Double             locationLongitude;

  private DateTime           locationTimestamp;

  private String             locationString;

  private Double             odometerKms;

  private Double             totalRunningKms;

  private Double             distanceFromLastMaintenanceKms;

}
