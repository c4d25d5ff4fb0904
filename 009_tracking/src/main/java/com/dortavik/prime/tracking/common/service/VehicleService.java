package com.dortavik.prime.tracking.common.service;

import com.dortavik.prime.tracking.pilot.common.model.mysql.Vehicle;

import java.util.List;

/**
 * The VehicleService as its tracking.common callers use it. com.dortavik.prime.tracking.pilot.common.service.VehicleService
 * extends it, so the one implementation serves both.
 */
public interface VehicleService {
  List<Vehicle> getAllActiveVehicles();

  /**
   * The active vehicle of that number, or null.
   */
  Vehicle findByVehicleNumberAndIsActiveIsTrue(String vehicleNumber);

  /**
   * True while the vehicle is out on a maintenance trip that is not closed.
   */
  Boolean isVehicleBlockedForMaintainance(String vehicleNumber);
}
