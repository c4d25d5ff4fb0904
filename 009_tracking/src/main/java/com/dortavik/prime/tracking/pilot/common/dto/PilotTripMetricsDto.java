/*
 * Pairs a driving duration with a driving distance as nullable Long values, built empty and set
 * later or passed together; @ToString prints both.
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
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"drivingDuration",
    "drivingDistance"})))
@NoArgsConstructor
public class PilotTripMetricsDto {

  Long drivingDuration;
  Long drivingDistance;
}
