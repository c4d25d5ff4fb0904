/*
 * Carries the outcome of a fuel request identified by fuelRequestId: whether a feasible solution
 * was found and, per node id, the fuel amount filled there.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
@JsonIgnoreProperties
public class NodeFuelInfoResponseDto {

  @Getter
  @Setter
  private Boolean feasibleSolution;
  @Getter
  @Setter
  private String fuelRequestId;
  @Getter
  @Setter
  private Map<Long, Double> nodeIdFuelFilled;
}
