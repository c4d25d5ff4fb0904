/*
 * Holds one trip's tracking snapshot as a plain Lombok bean: identity, route endpoints and touch
 * points, schedule timestamps, pilot contact, progress, temperature, position and distances.
 * Callers fill it through the generated builder or setters. The class has no validation or derived
 * logic.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.dortavik.prime.tracking.pilot.common.enums.ModeOfOperation;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;

/**
 * The all-arguments constructor takes fields in declaration order, so reordering fields changes
 * its parameter order for any positional caller.
 */
@Getter
@Setter
@Builder
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class TripStalkerDto {
  private String clientCode;
  private Long tripId;
  private String vehicleNumber;
  private String routeStr;
  /**
   * Warehouse ids and the matching ClientWarehouse objects are separate fields, and nothing in
   * this class keeps them in step, so each pair is set independently.
   */
  private Long startCWHId;
  private Long endCWHId;
  private ClientWarehouse startCWH;
  private ClientWarehouse endCWH;
  private String startPointServiceExecutive;
  private String endPointServiceExecutive;
  private List<ClientWarehouse> touchPoints;
  private List<Long> touchPointIds;
  private String vehicleType;
  private DateTime dispatchTimestamp;
  private DateTime departureTimestamp;
  private DateTime placementTimestamp;
  private DateTime plannedTimestamp;
  private DateTime estimatedArrivalTimestamp;
  private DateTime estimatedClosureTimestamp;
  private DateTime estimatedPlacementTimestamp;
  private String pilotName;
  private String pilotContactNumber;
  private Integer tripCompletionPercentage;
  private String status;
  private String vehicleCurrentLocation;
  private Integer distanceFromCWH;
  private Float minTemperature;
  private Float maxTemperature;
  private Float currentTemperature;
  private Double tat;
  private Double latitude;
  private Double longitude;
  /**
   * The Boolean, Integer and Double fields stay null, not false or zero, until set.
   */
  private Boolean isDelayed;
  private String commodity;
  private ModeOfOperation refrigerationMode;
  private String displayVehicleType;
  private Boolean isTripValidated;
  private Integer tripDelayInMinutes;
  private Double totalDistance;
  private Double distanceToBeCovered;
  private Double distanceCovered;
  private DateTime tracerSyncTime;
  private Long indentRequestId;
  private DateTime createdTimestamp;
  private String routeCodesStr;
}
