/*
 * Holds one vehicle's trip snapshot as a mutable Lombok bean with a builder, grouping vehicle,
 * sensor, position, trip progress and pilot fields; during Jackson deserialization, unknown JSON
 * properties are skipped instead of causing a failure.
 */
package com.dortavik.prime.tracking.vehicle.common.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.pilot.common.enums.planning.TripStatus;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

/**
 * The all-args constructor takes the fields in declaration order, so reordering or inserting
 * fields silently shifts its parameters for positional callers.
 */
@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClientTripData {
  private String vehicleNumber;
  private String vehicleType;
  private String vehicleStatus;
  private Float speed;
  private Float temperature;
  private Integer idealTemperature;
  private String lastKnownLocationString;
  private Double latitude;
  private Double longitude;
  private DateTime lastGpsDataReceivedTime;
  private DateTime lastTemperatureDataReceivedTime;
  private Long lineHaulTripId;
  private TripStatus tripStatus;
  private DateTime dispatchTimestamp;
  private DateTime eta;
  private Integer tripCompletionPercentage;
  private String clientRouteName;
  private String displayVehicleType;
  private Double distance;
  private String commodityName;
  private String engineStatus;
  private PilotDetailsDto pilotDetails;
  private DateTime departureTimestamp;
}
