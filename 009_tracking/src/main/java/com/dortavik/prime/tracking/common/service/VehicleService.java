package com.dortavik.prime.tracking.common.service;

import com.dortavik.prime.tracking.pilot.common.model.mysql.Vehicle;

import java.util.List;

/**
 * The VehicleService as its tracking.common callers use it. com.dortavik.prime.tracking.pilot.common.service.VehicleService
 * extends it, so the one implementation serves both.
 */
public interface VehicleService {
  List<Vehicle> getAllActiveVehicles();
}
