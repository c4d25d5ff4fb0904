/*
 * Passes vehicle filling SOP lookups straight to the repository: filtered by vehicle type, route
 * id and active flag together, or by the active flag alone. Results, including the handling of
 * null arguments, are exactly what the repository queries return.
 */
package com.dortavik.prime.tracking.vehicle.common.service.impl;

import com.dortavik.prime.tracking.common.enums.vehicle.VehicleType;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.VehicleFillingSop;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.VehicleFillingSopRepository;
import com.dortavik.prime.tracking.vehicle.common.service.VehicleFillingSopService;
import com.dortavik.prime.tracking.vehicle.common.service.VehicleRequestService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VehicleFillingSopServiceImpl implements VehicleFillingSopService {

  @Autowired
  VehicleFillingSopRepository vehicleFillingSopRepository;

  @Autowired
  VehicleRequestService vehicleRequestService;

  @Override
  public List<VehicleFillingSop> findByVehicleTypeAndRouteIdAndIsActive(
      VehicleType vehicleType, Long routeId, Boolean isActive) {
    // All three filters apply at once; no further filtering or sorting is done here.
    return vehicleFillingSopRepository.findByVehicleTypeAndRouteIdAndIsActive(vehicleType, routeId, isActive);
  }

  @Override
  public List<VehicleFillingSop> findByIsActive(Boolean isActive) {
    return vehicleFillingSopRepository.findByIsActive(isActive);
  }
}
