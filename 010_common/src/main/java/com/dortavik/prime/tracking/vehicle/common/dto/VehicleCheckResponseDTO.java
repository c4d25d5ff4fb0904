/*
 * Holds the outcome of a vehicle check as a mutable Lombok bean, built through the builder or
 * constructors and read by getters, grouping vehicle, route, hub, pilot and status fields.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.dortavik.prime.tracking.pilot.common.dto.pilot.BasicPilotInfoDTO;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class VehicleCheckResponseDTO {

  private Long    vehicleNodeTrackingId;
  private String  vehicleNumber;
  private String  clientCode;
  private String  displayRoute;
  private String  previousHub;
  private String  nextHub;
  /**
   * Lombok's builder and setter store the given list reference as is, without copying it.
   */
  private List<BasicPilotInfoDTO> assignedPilots;
  /**
   * Free-form string; this class enforces no allowed set of values.
   */
  private String  validationStatus;
  private String  actionButton;
  private Long    vehicleNodeInTimestamp;

}
