/*
 * Search filter for vehicle mappings: a list of vehicle identifiers and one mapping status, both
 * of which toString prints.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotVehicleMappingStatus;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class VehicleMappingSearchRequest {

  private List<String> vehicles;
  private PilotVehicleMappingStatus mappingStatus;

}
