/*
 * Pairs a line-haul trip id with a vehicle number and two Joda timestamps; Lombok generates
 * accessors, both constructors and a builder but no toString.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.joda.time.DateTime;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class LineHaulTripAudVehicleNumberDTO {
  private Long lineHaulTripId;
  private String vehicleNumber;
  private DateTime lastUpdatedTimestamp;
  private DateTime placementTimestamp;
}
