/*
 * Stores one MongoDB document per vehicle holding its latest readings: combined, vehicle-device
 * and pilot positions, battery, fuel, speed, temperature and the times each arrived. Lombok
 * generates the accessors, equals/hashCode and a builder over the all-args constructor.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mongo;

import com.dortavik.prime.tracking.pilot.common.dto.EuroscanRecentDataDTO;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.FuelSensorStatus;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "vehicle_sensor_dump")
@Data
@Builder
@AllArgsConstructor
public class VehicleSensorDump {

  /**
   * The vehicle number is the document id, so saving a snapshot for the same vehicle replaces the
   * earlier one rather than adding another.
   */
  @Id
  private String vehicleNumber;

  private String lastKnownLocationString;
  private String vehicleLastLocationString;
  private String pilotLastLocationString;

  /**
   * Boxed types let a reading that was never received stay null instead of reading as zero or
   * false.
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

  private Long lastTemperatureDataReceivedTime;
  private Long lastGpsDataReceivedTime;
  private Long lastGpsReceivedServerTimestamp;
  private Long pilotLastGpsDataReceivedTime;
  private Long vehicleLastGpsDataReceivedTime;
  private Long vehicleLastGpsReceivedServerTimestamp;
  private Long vehicleLastFuelDataReceivedTime;

  private FuelSensorStatus fuelSensorStatus;

  private Long stoppedSince;

  private EuroscanRecentDataDTO euroscanRecentDataDTO;

  /**
   * Declared by hand because the all-args constructor suppresses the implicit one, and Spring Data
   * needs a no-arg constructor to build instances when reading.
   */
  public VehicleSensorDump() {
  }
}
