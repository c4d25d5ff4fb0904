/*
 * Carries the input for a vehicle request: ids for the request, vehicle and journey, request type,
 * journey type, creator, blocked state, remarks and a nested planned vehicle change request.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vehicle;

import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.VehicleRequestType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class VehicleRequestInputDTO {
  private Long requestId;
  private String vehicleNumber;
  private VehicleRequestType vehicleRequestType;
  private Long journeyId;
  private JourneyType journeyType;
  private Long createdById;
  /**
   * A boxed Boolean, so it stays null unless set.
   */
  private Boolean stateBlockedStatus;
  private String remarks;
  private PlannedVehicleChangeRequestDTO changeRequestDTO;
}
