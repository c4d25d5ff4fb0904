/*
 * Records one fuel filling for a vehicle with quantity, pilot, trip id, time and an air top-up
 * flag.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class FuelDataToVehicleDTO {

  /**
   * All fields are boxed types, so anything unset through the builder or setters stays null.
   */
  Float fuelQty;
  Integer soltronNumber;
  Long pilotId;
  Long vntId;
  Long fillingTimestamp;
  Boolean isAirToppedUp;
}
