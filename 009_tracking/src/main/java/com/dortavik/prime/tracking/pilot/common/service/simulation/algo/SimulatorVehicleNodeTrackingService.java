/*
 * Defines helpers that build an input map from trackings and read a NodeDto from one tracking.
 */
package com.dortavik.prime.tracking.pilot.common.service.simulation.algo;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.dto.VehicleNodeTrackingDTO;

import java.util.List;
import java.util.Map;

public interface SimulatorVehicleNodeTrackingService {

  /**
   * Returns a raw Map, so callers must cast its keys and values themselves.
   */
  Map getInputTrackingMap(List<VehicleNodeTrackingDTO> vehicleNodeTrackings);

  NodeDto getNodeDtoFromTrackingDto(VehicleNodeTrackingDTO vehicleNodeTrackingDTO);

}
