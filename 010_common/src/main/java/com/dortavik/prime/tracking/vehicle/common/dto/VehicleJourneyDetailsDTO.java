/*
 * Carries one trip's client code, vehicle number, route name, previous and next pitstops, current
 * pilots and per-node timing details; Lombok adds getters, setters and both constructors.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.dortavik.prime.tracking.pilot.common.dto.pilot.BasicPilotInfoDTO;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class VehicleJourneyDetailsDTO {

  private Long tripId;
  private String clientCode;
  private String vehicleNumber;
  private String routeDisplayName;
  private String previousPitstop;
  private String nextPitstop;
  /**
   * Typed as a list, so a trip can carry several current pilots.
   */
  private List<BasicPilotInfoDTO> currentPilot;
  private List<VehicleNodeInfoDTO> vehicleNodeInfoDTOList;
}
