/*
 * Holds one vehicle's fuel and distance figures over a time window, from fuel levels and fills
 * through to the resulting mileage.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({
    "vehicleNumber",
    "startDateTime",
    "endDateTime",
    "startFuel",
    "endFuel",
    "actualDistanceCovered",
    "distanceCovered",
    "fuelFilled",
    "fuelConsumed",
    "mileage",
})))
public class VehicleMileageDto {

  private String vehicleNumber;
  private DateTime startDateTime;
  private DateTime endDateTime;
  private Double startFuel;
  private Double endFuel;
  private Double actualDistanceCovered;
  private Double distanceCovered;
  private Double fuelFilled;
  private Double fuelConsumed;
  private Double mileage;
}
