/*
 * Groups one vehicle node tracking record with its trip pilots. The no-argument constructor starts
 * pilots as an empty list.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter @Setter
@AllArgsConstructor @NoArgsConstructor
public class VehicleNodeTrackingPilotsDTO implements Cloneable{

  VehicleNodeTrackingDTO tracking;
  List<TripPilotDTO> pilots = new ArrayList<>();

  /**
   * Shallow copy: the clone shares the tracking object and the pilots list with the original.
   */
  @Override
  public VehicleNodeTrackingPilotsDTO clone() throws CloneNotSupportedException {
    return (VehicleNodeTrackingPilotsDTO) super.clone();
  }
}
