/*
 * Carries two nullable Double distance figures, one from GPS and one historical, with Lombok
 * builder, constructors, accessors and toString.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class DistanceCoveredDto {

  private Double gpsDistance;
  private Double historicalDistance;
}
