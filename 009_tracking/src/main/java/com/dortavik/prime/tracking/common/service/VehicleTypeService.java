package com.dortavik.prime.tracking.common.service;

import com.dortavik.prime.tracking.pilot.common.dto.VehicleTypeDependentPropertiesV1Dto;

import java.util.Map;

/**
 * The VehicleTypeService as its tracking.common callers use it. com.dortavik.prime.tracking.pilot.common.service.VehicleTypeService
 * extends it, so the one implementation serves both.
 */
public interface VehicleTypeService {
  Map<String, VehicleTypeDependentPropertiesV1Dto> getVehicleTypeToDependentPropsMap();
}
