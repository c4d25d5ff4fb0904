/*
 * Request data carrying a cross-dock type, an incident time held as a Long, and free-text remarks;
 * Lombok adds accessors and both constructors, but no builder.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vehicle;

import com.dortavik.prime.tracking.pilot.common.enums.vehicle.VehicleCrossDockType;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class VehicleCrossDockRequestDTO {

  private VehicleCrossDockType vehicleCrossDockType;
  private Long incidentTimestamp;
  private String remarks;
}
