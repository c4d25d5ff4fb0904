/*
 * Holds an indent's id, vehicle type and one-way contract route code. When JSON is read into it,
 * any other fields are ignored instead of causing a failure.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app.tripInfo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@NoArgsConstructor
public class IndentDto {

  // Indent id
  private Long id;

  private String vehicleType;

  private String oneWayContractRouteCode;

}
