/*
 * Holds one vehicle's latest sensor snapshot: location text and coordinates for the vehicle, the
 * pilot and the fuel reading, plus battery, fuel, speed, temperature, engine state, fuel sensor
 * status and reception timestamps. Lombok supplies the accessors, builder and constructors, so
 * instances can be filled field by field or built in one chain. The single method turns the
 * snapshot into a VehicleSensorDump, passing most values across unchanged and turning Joda
 * DateTime timestamps into epoch milliseconds.
 */
package com.dortavik.prime.tracking.vehicle.common.model.redis;

import com.dortavik.prime.tracking.pilot.common.dto.EuroscanRecentDataDTO;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.FuelSensorStatus;
import com.dortavik.prime.tracking.vehicle.common.model.mongo.VehicleSensorDump;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;

/**
 * The all-arguments constructor takes fields in declaration order, so adding, removing or
 * reordering fields changes its signature for every caller.
 */
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class VehicleSensorInfo implements Serializable {

  /**
   * A fixed serialVersionUID keeps serialized instances readable after compatible field changes;
   * changing it makes older serialized data fail to deserialize.
   */
  private static final long serialVersionUID = 1353971976235199520L;
  private String vehicleNumber;
  private String lastKnownLocationString;
  private String vehicleLastLocationString;
  private String pilotLastLocationString;
  /**
   * Boxed types let a reading be null when nothing has arrived, which stays distinct from a real
   * zero.
   */
  private Float batteryLevel;
  private Float lastKnownFuelValue;
  private Float lastKnownSpeed;
  private Float temperature;
  private Boolean isTempOutOfRange;
  private Long pilotId;
  private Double latitude;
  private Double longitude;
  private Double pilotLatitude;
  private Double pilotLongitude;
  private Double vehicleLatitude;
  private Double vehicleLongitude;
  private Double fuelValueLatitude;
  private Double fuelValueLongitude;
  private String engineStatus;
  /**
   * Timestamps are held as Joda DateTime here, while the dump receives them as epoch milliseconds.
   */
  private DateTime lastTemperatureDataReceivedTime;
  private DateTime lastGpsDataReceivedTime;
  private DateTime lastGpsReceivedServerTimestamp;
  private DateTime pilotLastGpsDataReceivedTime;
  private DateTime vehicleLastGpsDataReceivedTime;
  private DateTime vehicleLastGpsReceivedServerTimestamp;
  private DateTime vehicleLastFuelDataReceivedTime;
  private FuelSensorStatus fuelSensorStatus;
  private DateTime stoppedSince;
  private EuroscanRecentDataDTO euroscanRecentDataDTO;

  /**
   * Each DateTime is converted with getMillis() behind a null check, so a missing timestamp stays
   * null instead of throwing; a time one second after the epoch becomes 1000.
   */
  public VehicleSensorDump toVehicleSensorInfoDump(){
    return VehicleSensorDump.builder()
        .vehicleNumber(this.vehicleNumber)
        .lastKnownLocationString(this.lastKnownLocationString)
        .vehicleLastLocationString(this.vehicleLastLocationString)
        .pilotLastLocationString(this.pilotLastLocationString)
        .batteryLevel(this.batteryLevel)
        .lastKnownFuelValue(this.lastKnownFuelValue)
        .lastKnownSpeed(this.lastKnownSpeed)
        .temperature(this.temperature)
        .isTempOutOfRange(this.isTempOutOfRange)
        .pilotId(this.pilotId)
        .latitude(this.latitude)
        .longitude(this.longitude)
        .pilotLatitude(this.pilotLatitude)
        .pilotLongitude(this.pilotLongitude)
        .vehicleLatitude(this.vehicleLatitude)
        .vehicleLongitude(this.vehicleLongitude)
        .fuelValueLatitude(this.fuelValueLatitude)
        .fuelValueLongitude(this.fuelValueLongitude)
        .lastTemperatureDataReceivedTime(this.lastTemperatureDataReceivedTime !=null ? this.lastTemperatureDataReceivedTime.getMillis() : null)
        .lastGpsDataReceivedTime(this.lastGpsDataReceivedTime !=null ? this.lastGpsDataReceivedTime.getMillis() : null)
        .lastGpsReceivedServerTimestamp(this.lastGpsReceivedServerTimestamp !=null ? this.lastGpsReceivedServerTimestamp.getMillis() : null)
        .pilotLastGpsDataReceivedTime(this.pilotLastGpsDataReceivedTime !=null ? this.pilotLastGpsDataReceivedTime.getMillis() : null)
        .vehicleLastGpsDataReceivedTime(this.vehicleLastGpsDataReceivedTime !=null ? this.vehicleLastGpsDataReceivedTime.getMillis() : null)
        .vehicleLastGpsReceivedServerTimestamp(this.vehicleLastGpsReceivedServerTimestamp !=null ? this.vehicleLastGpsReceivedServerTimestamp.getMillis() : null)
        .vehicleLastFuelDataReceivedTime(this.vehicleLastFuelDataReceivedTime !=null ? this.vehicleLastFuelDataReceivedTime.getMillis() : null)
        .fuelSensorStatus(this.fuelSensorStatus)
        .stoppedSince(this.stoppedSince !=null ? this.stoppedSince.getMillis() : null)
        .euroscanRecentDataDTO(this.euroscanRecentDataDTO)
        .build();
  }
}
