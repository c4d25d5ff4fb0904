package com.dortavik.prime.tracking.pilot.common.service;

import java.util.List;

/**
 * The vehicle type service, implemented by VehicleTypeServiceImpl.
 */
public interface VehicleTypeService extends com.dortavik.prime.tracking.common.service.VehicleTypeService {
  List<String> getAllVehicleTypes();
}
