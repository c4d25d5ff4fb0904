/*
 * Carries one revision request for display: the trip it concerns, its current placement time and
 * vehicle, the revised values with reasons, and who created it. Lombok generates the accessors, a
 * builder, both constructors and toString, so callers fill it through either the builder or the
 * setters.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.prime.tracking.common.enums.vehicle.ClientBusinessType;
import com.dortavik.prime.tracking.pilot.common.enums.planning.TripStatus;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.VehicleRequestType;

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
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class RevisionRequestUiDto {

  private Long revisionId;
  private String clientCode;
  private Long lineHaulTripId;
  private String tripCode;
  private TripStatus tripStatus;
  private String vehicleType;
  private DateTime placementTimestamp;
  private String vehicleNumber;
  private DateTime revisedPlacementTimestamp;
  private String revisedVehicleNumber;
  private String primaryReason;
  private String additionalReason;
  /**
   * Boxed Boolean, so this and the next flag can be null as well as true or false.
   */
  private Boolean isVehicleChangeRequired;
  private Boolean isPlacementTimestampChangeRequired;
  private DateTime createdTimestamp;
  private String createdBy;
  private ClientBusinessType clientBusinessType;
  private VehicleRequestType vehicleRequestType;
  private String routeName;
}
