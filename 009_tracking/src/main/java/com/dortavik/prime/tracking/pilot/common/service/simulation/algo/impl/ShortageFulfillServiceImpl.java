/*
 * Spring service implementing ShortageFulfillService whose body only declares injected
 * collaborators: the tracking, allocation algorithm, hop polyline, sort, pilot and pilot selection
 * services. It defines no methods of its own.
 */
package com.dortavik.prime.tracking.pilot.common.service.simulation.algo.impl;

import com.dortavik.prime.tracking.common.service.HopPolylineService;
import com.dortavik.prime.tracking.pilot.common.service.simulation.algo.AllocationAlgoService;
import com.dortavik.prime.tracking.pilot.common.service.simulation.algo.PilotSelectionService;
import com.dortavik.prime.tracking.pilot.common.service.simulation.algo.ShortageFulfillService;
import com.dortavik.prime.tracking.pilot.common.service.simulation.algo.SimulatorPilotService;
import com.dortavik.prime.tracking.pilot.common.service.simulation.algo.SimulatorSortService;
import com.dortavik.prime.tracking.pilot.common.service.simulation.algo.SimulatorVehicleNodeTrackingService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ShortageFulfillServiceImpl implements ShortageFulfillService {

  @Autowired
  SimulatorVehicleNodeTrackingService simulatorVehicleNodeTrackingService;
  @Autowired
  AllocationAlgoService algoService;
  @Autowired
  HopPolylineService hopPolylineService;
  @Autowired
  SimulatorSortService sortService;
  /**
   * Typed by the SimulatorPilotService interface, so Spring injects whichever bean implements it.
   */
  @Autowired
  SimulatorPilotService pilotService;
  @Autowired
  PilotSelectionService selectionService;

}
