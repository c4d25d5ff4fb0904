/*
 * Adds a single properties payload to the base status and error response.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import lombok.Getter;

public class ZoomPropertiesResponseDto extends ZoomBaseResponseDto {

  @Getter
  private ZoomPropertiesResponseBaseDto payload;

}
