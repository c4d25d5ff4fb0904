/*
 * Carries a requested change to one line-haul trip: the trip id, nullable milestone timestamps,
 * vehicle type and number, a reason and remark, and the set of change types involved.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.vehicle.common.enums.TripChangeType;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class LineHaulTripChangeRequestDto {

  private Long lineHaulTripId;
  private DateTime placedTimestamp;
  private DateTime placementTimestamp;
  private DateTime departureTimestamp;
  private DateTime arrivalTimestamp;
  private DateTime unloadedTimestamp;
  private DateTime closedTimestamp;
  private DateTime placementAssuranceDispatchTimestamp;
  private String vehicleType;
  private String vehicleNumber;

  private String reason;
  private String remark;

  /**
   * As a Set, each TripChangeType appears at most once; the field is null when not supplied.
   */
  private Set<TripChangeType> tripChangeTypes;
}
