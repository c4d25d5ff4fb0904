package com.dortavik.prime.tracking.common.service;

import com.dortavik.prime.tracking.pilot.common.dto.trip.CustomVehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.enums.simulation.SimulationType;

import java.util.List;

/**
 * Simulated vehicle node trackings as the simulation in pilot.common reads them: the trackings of
 * one simulation run whose etd falls in a window, each with its neighbouring nodes.
 */
public interface SimulatedVNTService {

  /**
   * start and end are epoch milliseconds; a null laneId covers every lane.
   */
  List<CustomVehicleNodeTrackingDto> getCustomVehicleNodeTrackingBetween(
      Long start, Long end, Long laneId, String runId, SimulationType simulationType);
}
