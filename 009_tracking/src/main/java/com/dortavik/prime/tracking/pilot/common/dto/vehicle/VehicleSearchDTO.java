/*
 * Returns one vehicle search result: vehicle number and types, current location, last GPS time,
 * coordinates and temperature, plus the vehicle's trips grouped as planned, current and closed.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vehicle;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class VehicleSearchDTO {
  private String vehicleNumber;
  private String vehicleType;
  private String displayVehicleType;
  private String currentLocation;
  private DateTime lastGpsDataReceivedTime;
  private Double latitude;
  private Double longitude;
  private Float temperature;
  private List<VehicleSearchInfoDTO> plannedVehicleTripDTO;
  /**
   * One object rather than a list, so at most one current trip is held.
   */
  private VehicleSearchInfoDTO currentVehicleTripDTO;
  private List<VehicleSearchInfoDTO> closedVehicleTripDTO;

}
