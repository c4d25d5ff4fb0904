/*
 * Describes a trip for the pilot app's second details view: the route as location-history entries,
 * times, vehicle, pilot role, next-pilot results, and distance, TAT, mileage and money figures.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

@AllArgsConstructor @NoArgsConstructor @Builder
@Getter @Setter
public class PilotAppTripDetailsV2DTO {
  private List<PilotTripLocationHistoryDTO> route;
  private DateTime startTime;
  private DateTime endTime;
  private String vehicleNumber;
  private Long tripId;
  private String pilotRole;
  private Boolean isNextPilotTripCompleted;
  private Boolean nextPilotTatPerformanceGood;
  private Double nextPilotTripTat;

  private Integer distanceKm;
  private Double tatPerformance;
  private Boolean tatPerformanceGood;
  private Double milageRating;
  private String message;
  private Integer unsCount;
  private Integer unsTime;
  /**
   * The no-args constructor starts these three amounts at 0.0; the all-args constructor stores
   * whatever it is given.
   */
  private Double tripAdvanceAmount=0.0;
  private Double tripExpendAmount =0.0;
  private Double tripClosureMaster = 0.0;


}
