/*
 * Mutable snapshot of one vehicle's position and readings: coordinates, location text, speed and
 * temperature, with GPS and temperature each paired with their own timestamp field. The boxed
 * types let any value be null.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vehicle;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class BasicVehicleLocationDTO {

  private String vehicleNumber;

  private Double latitude;

  private Double longitude;

  private String locationString;

  private Long gpsTimestamp;

  private Float temperature;

  private Long temperatureTimestamp;

  private Double speed;

}
