/*
 * Defines simulator sorting: trackings are ordered by ETA or ETD in a given direction, and pilot
 * states are ordered by their allocated-till time.
 */
package com.dortavik.prime.tracking.pilot.common.service.simulation.algo;

import com.dortavik.prime.tracking.pilot.common.dto.PilotStateDTO;
import com.dortavik.prime.tracking.pilot.common.dto.VehicleNodeTrackingDTO;
import com.dortavik.prime.tracking.pilot.common.enums.SortParameter;

import java.util.List;

import org.springframework.data.domain.Sort;

public interface SimulatorSortService {

  /**
   * Returns void, unlike sortPilotsByAllocatedTillTime, which returns a list.
   */
  void sortByEtaOrEtd(List<VehicleNodeTrackingDTO> vehicleNodeTrackings, Sort.Direction direction,
      SortParameter sortParameter);

  List<PilotStateDTO> sortPilotsByAllocatedTillTime(List<PilotStateDTO> pilotStates);
}
