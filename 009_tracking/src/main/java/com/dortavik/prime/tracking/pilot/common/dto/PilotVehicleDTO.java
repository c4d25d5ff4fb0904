/*
 * Links a pilot id to a vehicle number at one timestamp, which is held as a raw Long rather than a
 * DateTime; constructor order is pilotId, vehicleNumber, timestamp.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"pilotId", "vehicleNumber",
    "timestamp"})))
public class PilotVehicleDTO {

  private Long pilotId;
  private String vehicleNumber;
  private Long timestamp;
}
