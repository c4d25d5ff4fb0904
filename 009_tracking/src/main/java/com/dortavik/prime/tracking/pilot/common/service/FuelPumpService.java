/*
 * Adds pilot-side fuel pump lookups on top of the shared FuelPumpService: by id, in bulk, or as
 * maps keyed by pump id, plus a normalized fuel price and the hub nearest a given pump.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.model.mysql.FuelPump;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface FuelPumpService extends com.dortavik.prime.tracking.common.service.FuelPumpService {
  FuelPump getFuelPump(Long id);
  List<FuelPump> getAllFuelPumps();

  List<FuelPump> getAllFuelPumps(Collection<Long> fuelPumpIds);

  Map<Long, FuelPump> getAllFuelPumpsMap();

  Map<Long, FuelPump> getFuelPumpMap(Collection<Long> fuelPumpIds);

  Double getNormalizedFuelPrice(Double vehicleType,
                                Double pilotType, Double fuelPumpId);

  Hub getNearestHub(Long fuelPumpId);
}
