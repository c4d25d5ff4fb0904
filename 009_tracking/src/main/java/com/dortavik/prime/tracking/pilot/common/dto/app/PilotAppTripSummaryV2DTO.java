/*
 * Mutable trip summary holding the route points, start and end times, vehicle, pilot role and
 * performance figures. Lombok adds accessors, a builder and both constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.joda.time.DateTime;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class PilotAppTripSummaryV2DTO {

  /**
   * Each route point also carries the location fields inherited from LocationDTO.
   */
  private List<PilotTripLocationHistoryDTO> route;

  private DateTime startTime;

  private DateTime endTime;

  private String vehicleNumber;

  private Long tripId;

  private PilotRole pilotRole;

  private Integer distanceKm;

  private Boolean tatPerformanceGood;

  private Double milageRating;
}
