/*
 * Turns a list of tracking-and-pilots pairs into the separate list and map that the allocation
 * algorithm takes, runs that algorithm once at the given reference time, and returns one
 * allocated-pilots result per tracking. The result is read from the same map that was handed to
 * the algorithm, and only after the run finishes, so each result carries whatever pilot list that
 * map holds at that point.
 */
package com.dortavik.prime.tracking.pilot.common.service.simulation.impl;

import com.dortavik.prime.tracking.pilot.common.dto.AllocatedPilotsDTO;
import com.dortavik.prime.tracking.pilot.common.dto.PilotStateDTO;
import com.dortavik.prime.tracking.pilot.common.dto.TripPilotDTO;
import com.dortavik.prime.tracking.pilot.common.dto.VehicleNodeTrackingDTO;
import com.dortavik.prime.tracking.pilot.common.dto.VehicleNodeTrackingPilotsDTO;
import com.dortavik.prime.tracking.pilot.common.enums.SimulatorMode;
import com.dortavik.prime.tracking.pilot.common.service.simulation.LiveAllocatorService;
import com.dortavik.prime.tracking.pilot.common.service.simulation.SimulatorInternalService;
import com.dortavik.prime.tracking.pilot.common.service.simulation.algo.AllocationAlgoService;
import com.dortavik.prime.tracking.pilot.common.service.simulation.logging.PilotAllocationSimulationLogService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LiveAllocatorServiceImpl implements LiveAllocatorService {

  @Autowired AllocationAlgoService algoService;

  @Autowired SimulatorInternalService internalService;

  @Autowired PilotAllocationSimulationLogService logService;

  @Override
  public List<AllocatedPilotsDTO> run(
      List<VehicleNodeTrackingPilotsDTO> inputTrackingPilotList,
      List<PilotStateDTO> inputPilots,
      SimulatorMode mode,
      DateTime referenceTime) {

    // Keyed by the tracking object itself, so two inputs whose trackings are equal collapse into
    // one entry, and the later input's pilot list wins.
    Map<VehicleNodeTrackingDTO, List<TripPilotDTO>> inputTrackingMap = new HashMap<>();
    inputTrackingPilotList.forEach(
        x -> {
          inputTrackingMap.put(x.getTracking(), x.getPilots());
        });

    // Unlike the map, this list keeps input order and any duplicate trackings.
    List<VehicleNodeTrackingDTO> inputTrackingList = new ArrayList<>();
    inputTrackingPilotList.forEach(x -> inputTrackingList.add(x.getTracking()));

    // The reference time fills both the fifth and the last argument. Every other remaining slot
    // gets a fresh empty collection, null or false, so no caller state is shared with the run.
    algoService.run(
        inputTrackingList,
        inputTrackingMap,
        inputPilots,
        mode,
        referenceTime,
        new HashMap<>(),
        new HashMap<>(),
        new ArrayList<>(),
        new HashMap<>(),
        new HashMap<>(),
        null,
        false,
        new HashMap<>(),
        referenceTime);

    List<AllocatedPilotsDTO> outputTrackings = new ArrayList<>();
    // Output order follows HashMap iteration, not input order, and there is one entry per distinct
    // tracking key.
    for (VehicleNodeTrackingDTO vnt : inputTrackingMap.keySet()) {
      AllocatedPilotsDTO dto = new AllocatedPilotsDTO(vnt.getId(), inputTrackingMap.get(vnt));
      outputTrackings.add(dto);
    }
    return outputTrackings;
  }
}
