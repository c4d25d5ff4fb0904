/*
 * Describes one node of a vehicle's journey, with its name, arrival and departure timestamps,
 * expected and actual TAT, and the warehouse addresses it touches; Lombok adds getters, setters
 * and both constructors.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.dortavik.prime.tracking.pilot.common.dto.trip.ClientWarehouseDto;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class VehicleNodeInfoDTO {

  private String nodeName;
  private Long arrivalTimestamp;
  private Long departureTimestamp;
  private Long expectedTAT;
  private Long actualTAT;
  private List<ClientWarehouseDto> touchingAddress;
}
