/*
 * Returns the kilometres a source covered between a start and end date, filled only through
 * setters.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import lombok.Getter;
import lombok.Setter;

import org.joda.time.DateTime;

@Setter
@Getter
public class VehicleDistanceCoveredResponseDto {

  private String sourceId;
  private Double distanceCoveredKms;
  private DateTime startDate;
  private DateTime endDate;

}
