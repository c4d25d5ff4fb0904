/*
 * Pairs one node tracking stop with the role a pilot plays on it; both fields are package-visible
 * and also reachable through generated accessors.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"tracking", "role"})))
@NoArgsConstructor
public class VehicleNodeTrackingPilotRoleDTO {
  VehicleNodeTrackingDTO tracking;
  PilotRole role;
}
