/*
 * Extends the pilot trip DTO with node, hub, timing, wait and distance details plus the incoming
 * pilots. An instance is built from an existing parent DTO, after which these extra fields are set
 * one by one.
 */
package com.dortavik.prime.tracking.pilot.common.dto.trip;

import com.dortavik.prime.tracking.pilot.common.dto.pilot.BasicPilotInfoDTO;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class PilotManagementTripDetailDto extends PilotManagementTripDto {

  private String previousNode;
  private String nextNode;
  private String nextNodeAddress;

  private Long vehicleInTimestamp;
  private Long vehicleOutTimestamp;

  private List<BasicPilotInfoDTO> incomingPilotList;
  private String tripCode;

  private String etaBucket;
  private String psWaitTime;
  private String hub;
  private String psHoldReason;
  private Double distanceFromHubInKm;

  /**
   * Hands the parent to the superclass constructor. The fields declared here are not taken from it
   * and start null until set.
   */
  public PilotManagementTripDetailDto(PilotManagementTripDto parent) {
    super(parent);
  }
}
