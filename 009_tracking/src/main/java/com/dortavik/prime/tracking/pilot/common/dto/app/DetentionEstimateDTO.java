/*
 * Adds estimated detention hours and remarks to the inherited pilot action request.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class DetentionEstimateDTO extends PilotActionRequestDTO {

  private Float hours;
  private String remarks;

}
