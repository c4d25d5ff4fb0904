/*
 * Defines the contract for a live allocation run. It takes vehicle node trackings with their
 * pilots, the current pilot states, a SimulatorMode and a caller-supplied DateTime, and returns
 * the resulting AllocatedPilotsDTO list.
 */
package com.dortavik.prime.tracking.pilot.common.service.simulation;

import com.dortavik.prime.tracking.pilot.common.dto.AllocatedPilotsDTO;
import com.dortavik.prime.tracking.pilot.common.dto.PilotStateDTO;
import com.dortavik.prime.tracking.pilot.common.dto.VehicleNodeTrackingPilotsDTO;
import com.dortavik.prime.tracking.pilot.common.enums.SimulatorMode;

import java.util.List;

import org.joda.time.DateTime;

public interface LiveAllocatorService {

  List<AllocatedPilotsDTO> run(List<VehicleNodeTrackingPilotsDTO> vehicleNodeTrackingPilots,
      List<PilotStateDTO> pilotStates, SimulatorMode simulatorMode, DateTime dateTime);
}
