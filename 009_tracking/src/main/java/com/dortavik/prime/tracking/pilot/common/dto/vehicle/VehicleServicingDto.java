/*
 * Lombok data holder for one vehicle servicing record: station and service type, start and end
 * timestamps, last-update audit fields, a free comment and a distance factor.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vehicle;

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
public class VehicleServicingDto {

  private Long id;
  private String vehicleNumber;
  private String serviceStationCode;
  private String serviceType;
  private DateTime startTimestamp;
  private DateTime endTimestamp;
  private DateTime lastUpdatedTimestamp;
  private String lastUpdatedBy;
  private String comment;
  private Double distanceFactor;
}
