/*
 * Defines how one pilot allocation simulation run is recorded: its input trackings with pilots,
 * the input pilot states, the allocated output, start and end times, a data source label and
 * dry-run entries.
 */
package com.dortavik.prime.tracking.pilot.common.service.simulation.logging;

import com.dortavik.prime.tracking.pilot.common.dto.AllocatedPilotsDTO;
import com.dortavik.prime.tracking.pilot.common.dto.DryRunWOVDTO;
import com.dortavik.prime.tracking.pilot.common.dto.PilotStateDTO;
import com.dortavik.prime.tracking.pilot.common.dto.VehicleNodeTrackingPilotsDTO;

import java.util.List;

import org.joda.time.DateTime;

public interface PilotAllocationSimulationLogService {

  void log(
      List<VehicleNodeTrackingPilotsDTO> inputTrackingList,
      List<PilotStateDTO> inputPilotStates,
      List<AllocatedPilotsDTO> outputTrackings,
      DateTime startTime,
      DateTime endTime,
      String dataSource,
      List<DryRunWOVDTO> dryRunWOV);
}
