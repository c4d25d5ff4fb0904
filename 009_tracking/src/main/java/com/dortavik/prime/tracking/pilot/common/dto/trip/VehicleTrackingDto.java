/*
 * Holds a list of tracking ids, with Lombok getters, setters and both constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.trip;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@AllArgsConstructor
@ToString
@NoArgsConstructor
public class VehicleTrackingDto {

  /**
   * Null after the no-args constructor until it is set.
   */
  private List<Long> trackingId;

}
