package com.dortavik.prime.tracking.common.service;

import com.dortavik.prime.tracking.pilot.common.model.mysql.FuelPump;
import com.google.maps.model.LatLng;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

  /**
   * Fuel pump id to its coordinates; pumps without coordinates are left out.
   */
  default Map<Long, LatLng> getFuelPumpIdToLatLngMap() {
    Map<Long, LatLng> retMap = new HashMap<>();
    for (FuelPump fuelPump : getAllFuelPumps()) {
      if (null != fuelPump.getLatitude() && null != fuelPump.getLongitude()) {
        retMap.put(fuelPump.getId(), new LatLng(fuelPump.getLatitude(), fuelPump.getLongitude()));
      }
    }
    return retMap;
  }
}
