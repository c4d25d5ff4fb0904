/*
 * Summarises an in-transit trip: its allocated pilots, ETA, departure and arrival times as Long
 * values, a status string and a float delta.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vehicle;

import com.dortavik.prime.tracking.pilot.common.dto.pilot.BasicPilotInfoDTO;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class InTransitTripTrackingDTO {
  List<BasicPilotInfoDTO> allocatedPilots;
  private Long eta;
  private Long departureTimestamp;
  private Long arrivalTimestamp;
  private String status;
  private Float deltaStatus;
}
