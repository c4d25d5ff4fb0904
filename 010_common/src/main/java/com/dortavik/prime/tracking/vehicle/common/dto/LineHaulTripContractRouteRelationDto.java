/*
 * Links one line-haul trip id to one contract route code under its own id, with Lombok accessors
 * and constructors.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class LineHaulTripContractRouteRelationDto {
  private Long id;

  private Long lineHaulTripId;

  private String contractRouteCode;
}
