/*
 * Gives the simulator two lookups by delegating to other services. One returns the simulated
 * custom trackings for a time window, lane, run id and simulation type, and the other builds a map
 * from vehicle number to vehicle over the active vehicles.
 */
package com.dortavik.prime.tracking.pilot.common.service.simulation.impl;

import com.dortavik.prime.tracking.pilot.common.dto.trip.CustomVehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.enums.simulation.SimulationType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Vehicle;
import com.dortavik.prime.tracking.common.service.SimulatedVNTService;
import com.dortavik.prime.tracking.common.service.VehicleService;
import com.dortavik.prime.tracking.pilot.common.service.simulation.SimulatorInternalService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class SimulatorInternalServiceImpl implements SimulatorInternalService {

  @Autowired SimulatedVNTService simulatedVNTService;

  @Autowired private VehicleService vehicleService;

  @Override
  public List<CustomVehicleNodeTrackingDto> getInputTrackingForHiringModelList(
      DateTime openWindow,
      DateTime closeWindow,
      Long laneId,
      String runId,
      SimulationType simulationType) {
    // The window bounds are passed on as epoch milliseconds, and the lane, run id and type go
    // through unchanged.
    return simulatedVNTService.getCustomVehicleNodeTrackingBetween(
        openWindow.getMillis(), closeWindow.getMillis(), laneId, runId, simulationType);
  }

  @Override
  public Map<String, Vehicle> getVehicleNumberVehicleMap() {
    // A fresh map is built on every call. Vehicles that share a number keep only the last one
    // listed, and a null number becomes a valid HashMap key.
    Map<String, Vehicle> vehicleMap = new HashMap<>();
    List<Vehicle> vehicles = getAllVehicles();
    vehicles.forEach(vehicle -> vehicleMap.put(vehicle.getVehicleNumber(), vehicle));
    return vehicleMap;
  }

  /**
   * The vehicles come from the vehicle service's active-vehicle query, so inactive vehicles never
   * appear in the number map.
   */
  private List<Vehicle> getAllVehicles() {
    return vehicleService.getAllActiveVehicles();
  }
}
