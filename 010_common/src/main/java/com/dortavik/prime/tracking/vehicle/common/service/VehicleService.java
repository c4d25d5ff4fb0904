/*
 * Vehicle lookups over active vehicles: a list of vehicle numbers, a single lookup, a map keyed by
 * number, and eviction of cached lookup entries by key parts.
 */
package com.dortavik.prime.tracking.vehicle.common.service;

import com.dortavik.prime.tracking.common.model.Vehicle;

import java.util.List;
import java.util.Map;

public interface VehicleService {

  List<String> getAllVehicles();

  Vehicle findByVehicleNumberAndIsActiveIsTrue(String vehicleNumber);

  Map<String, Vehicle> getVehicleNumberToVehicleMap();

  void evictCache(String... keysArgs);
}
