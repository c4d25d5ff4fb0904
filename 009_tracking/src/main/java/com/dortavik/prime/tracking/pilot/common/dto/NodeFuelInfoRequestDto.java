package com.dortavik.prime.tracking.pilot.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Fuel planning request for a journey: tank information, fuel already allowed and the
 * journey nodes with their fuel information.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties
@ToString
public class NodeFuelInfoRequestDto {

  // Current amount of fuel in the vehicle
  private Double initialFuel;

  /**
   * A Double, while minFuelRequired is an Integer; both stay null when not set.
   */
  private Double minFuelQuantity;

  // Max tank capacity of the vehicle
  private Double maxTankCapacity;

  private Integer minFuelRequired;

  // Amount of fuel filling that is already allowed for the journey
  private Integer allowedFilling;

  private String fuelRequestId;

  // Fuel info for the journey nodes
  private List<NodeFuelInfoDto> nodeFuelInfoList;
}
