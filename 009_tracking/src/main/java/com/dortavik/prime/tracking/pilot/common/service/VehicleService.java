/*
 * Extends the common VehicleService with lookups by vehicle number: active Vehicle records for one
 * number or a collection, a Vehicle chosen by vehicle type, and type and display-type strings.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.model.mysql.Vehicle;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The vehicle service, implemented by VehicleServiceImpl.
 */
public interface VehicleService extends com.dortavik.prime.tracking.common.service.VehicleService {
  Vehicle getByVehicleNumberAndIsActiveIsTrue(String vehicleNumber);
  List<Vehicle> getByVehicleNumberInAndIsActiveIsTrue(Collection<String> vehicleNumbers);
  Vehicle getVehicleByVehicleTypeForIndentWeight(String vehicleType);
  /**
   * Batch form of getVehicleDisplayType, keyed by vehicle number.
   */
  Map<String, String> getVehicleDisplayTypes(List<String> vehicleNos);
  String getVehicleDisplayType(String vehicleNo);
  String getVehicleType(String vehicleNo);
}
