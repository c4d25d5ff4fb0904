/*
 * Mutable Lombok holder for an alert record, filled either through the builder and all-args
 * constructor or from vehicle and sensor info.
 */
package com.dortavik.prime.tracking.vehicle.common.pojo.simulation;

import com.dortavik.prime.tracking.vehicle.common.model.redis.VehicleInfo;
import com.dortavik.prime.tracking.vehicle.common.model.redis.VehicleSensorInfo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
@ToString
public class VehicleMovementAlertData {

  private Long id;

  private String vehicleNumber;

  private Long pilotId;

  private Float lastKnownSpeed;

  private Long journeyId;

  private String clientCode;

  private Integer clientId;

  private DateTime alertStartTimestamp;

  /**
   * Takes the vehicle number, journey and client fields from vehicleInfo and the pilot id and
   * speed from vehicleSensorInfo; id stays null, and both arguments are dereferenced, so neither
   * may be null.
   */
  public VehicleMovementAlertData(VehicleInfo vehicleInfo, VehicleSensorInfo vehicleSensorInfo) {
    this.setVehicleNumber(vehicleInfo.getVehicleNumber());
    this.setPilotId(vehicleSensorInfo.getPilotId());
    this.setLastKnownSpeed(vehicleSensorInfo.getLastKnownSpeed());
    this.setJourneyId(vehicleInfo.getJourneyId());
    // The start time is the moment of construction, not a value from either input.
    this.setAlertStartTimestamp(DateTime.now());
    this.setClientCode(vehicleInfo.getClientCode());
    this.setClientId(vehicleInfo.getClientId());
  }
}
