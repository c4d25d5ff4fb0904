/*
 * Holds one trip record's client, vehicle, pilot, route, progress, location, temperature and
 * timestamp values as a plain mutable holder. Lombok generates its builder, getters, setters,
 * toString and both constructors, so no logic of its own runs here.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.dortavik.prime.tracking.pilot.common.util.Pair;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;

@Builder
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class IndentTripGenericDto {

  /**
   * Every field is a boxed or reference type, so anything the builder or no-arg constructor leaves
   * unset stays null rather than zero or false.
   */
  private String clientCode;
  private Long tripId;
  private Long indentRequestId;
  private Boolean isActive;
  private String tripCode;
  private String vehicleNumber;
  private String vehicleType;
  private String routeStr;
  private String routeCodesStr;
  private String pilotName;
  private String pilotContactNumber;
  private Double tripCompletionPercentage;
  private String status;
  private Boolean isDelayed;
  private Double latitude;
  private Double longitude;
  private Float currentTemperature;
  private String commodity;
  private String vehicleCurrentLocation;
  private String vehiclePosition;
  private DateTime dispatchTimestamp;
  private DateTime createdTimestamp;
  private DateTime placementTimestamp;
  private DateTime arrivalTimestamp;
  private DateTime departureTimestamp;
  private DateTime closedTimestamp;
  private DateTime estimatedArrivalTimestamp;
  private DateTime estimatedPlacementTimestamp;
  /**
   * Keyed by a position string, each value is a list of string-and-long pairs, and nothing here
   * enforces their order, uniqueness or units.
   */
  private Map<String, List<Pair<String, Long>>> positionToCityAndWaitingTimeInMillisMap;
  private DateTime placedTimestamp;
  private Boolean isVehicleFreezed;
}
