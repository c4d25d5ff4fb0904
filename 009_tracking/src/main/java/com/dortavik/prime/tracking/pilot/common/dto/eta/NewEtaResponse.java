/*
 * Holds a per-waypoint ETA list with an overall ETA and a vehicle availability time, readable only
 * through getters.
 */
package com.dortavik.prime.tracking.pilot.common.dto.eta;

import java.util.List;

import lombok.Getter;

import org.joda.time.DateTime;

@Getter
public class NewEtaResponse {

  private List<NewEtaDTO> waypointsEta;

  private DateTime eta;

  private DateTime vehicleAvailableTime;
}
