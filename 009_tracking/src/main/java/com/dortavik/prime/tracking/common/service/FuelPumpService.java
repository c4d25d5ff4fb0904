package com.dortavik.prime.tracking.common.service;

import com.dortavik.prime.tracking.pilot.common.model.mysql.FuelPump;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The FuelPumpService as its tracking.common callers use it. com.dortavik.prime.tracking.pilot.common.service.FuelPumpService
 * extends it, so the one implementation serves both.
 */
public interface FuelPumpService {
  List<FuelPump> getAllFuelPumps();
  List<FuelPump> getAllFuelPumps(Collection<Long> fuelPumpIds);

  default List<FuelPump> getAllActiveFuelPumps() {
    return getAllFuelPumps().stream()
        .filter(fuelPump -> Boolean.TRUE.equals(fuelPump.getIsActive()))
        .collect(Collectors.toList());
  }
}
