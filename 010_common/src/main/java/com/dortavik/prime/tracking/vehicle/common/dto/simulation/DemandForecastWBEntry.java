/*
 * Holds one row of demand-forecast input with every column kept as a String, using Lombok
 * accessors, builder, constructors and toString; nothing is parsed or validated here.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.simulation;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class DemandForecastWBEntry {

  private String weekOfMonth;
  private String clientCode;
  private String vehicleType;
  /**
   * weekDay1 to weekDay7 are seven per-day text values that callers must parse; the all-args
   * constructor takes fields in declaration order, so reordering them changes its parameters.
   */
  private String weekDay1;
  private String weekDay2;
  private String weekDay3;
  private String weekDay4;
  private String weekDay5;
  private String weekDay6;
  private String weekDay7;
  private String businessType;
  private String routeSeq;
  private String touchPointSeq;
  private String laneId;
}
