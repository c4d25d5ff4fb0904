/*
 * Mutable holder for two pilot metrics, with Lombok generating accessors, toString, and
 * no-argument and all-argument constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class PilotMetricsDto {

  /**
   * Declared first, so it is the all-args constructor's first argument; boxed Long, so null until
   * set.
   */
  Long drivingDuration;

  Long drivingDistance;

}
