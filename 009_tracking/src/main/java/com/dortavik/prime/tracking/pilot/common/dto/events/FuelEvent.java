/*
 * Vehicle event describing one fueling: where it happened, the vehicle, the start and end times
 * and fuel levels, the amount filled, the pump, the sensor status and the trip. It declares no
 * setters or constructors of its own. When Jackson reads it, unknown JSON properties are skipped.
 */
package com.dortavik.prime.tracking.pilot.common.dto.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.FuelSensorStatus;

import lombok.Getter;

import org.joda.time.DateTime;
import org.springframework.data.mongodb.core.geo.GeoJsonPoint;

@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class FuelEvent extends VehicleBaseEvent {
  private String  fuelDeskFuelingId;
  private Double latitude;
  private Double longitude;
  private String vehicleNumber;
  private String vehicleType;
  private DateTime startDateTime;
  private DateTime endDateTime;
  private Double startFuel;
  private Double endFuel;
  private Double filledFuel;
  private String locationDescription;
  /**
   * Spring Data MongoDB GeoJSON point, kept alongside the separate latitude and longitude fields.
   */
  private GeoJsonPoint location;
  private String fuelPumpCode;
  private FuelSensorStatus fuelSensorStatus;
  private String tripCode;
}
