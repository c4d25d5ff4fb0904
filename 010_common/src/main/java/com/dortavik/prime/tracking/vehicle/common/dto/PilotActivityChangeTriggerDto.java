/*
 * Serializable data carrier pairing a vehicle node tracking id and a type string with a list of
 * basic pilot info, with Lombok-generated accessors, builder and constructors.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.dortavik.prime.tracking.pilot.common.dto.pilot.BasicPilotInfoDTO;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The builder relies on the all-args constructor, which Lombok must generate explicitly because a
 * no-args constructor is also declared.
 */
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class PilotActivityChangeTriggerDto implements Serializable {

  private Long vehicleNodeTrackingId;

  private String type;

  /**
   * Stays null when the builder or no-args constructor leaves it unset.
   */
  private List<BasicPilotInfoDTO> basicPilotInfoDTOList;

}
