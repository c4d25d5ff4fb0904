/*
 * Read-only consumed flag for one entity row; unknown JSON properties are ignored when reading.
 */
package com.dortavik.prime.tracking.pilot.common.pojo.payout;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;

@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class CompassStatusPOJO {

  private String entityRowCode;
  private Boolean consumed;

}
