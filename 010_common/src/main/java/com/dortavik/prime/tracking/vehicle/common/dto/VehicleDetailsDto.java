/*
 * Carries four numeric vehicle figures in boxed types, so each may be null; Lombok supplies a
 * builder, accessors, toString and both constructors.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class VehicleDetailsDto {

  private Long tripRun;
  private Long totalRun;
  private Integer toBeFilled;
  private Long totalDue;

}
