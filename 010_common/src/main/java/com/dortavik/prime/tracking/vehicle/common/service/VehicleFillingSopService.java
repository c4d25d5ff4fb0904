/*
 * Declares lookups of active or inactive vehicle filling SOP rows, either for a vehicle type and
 * route id or across all routes.
 */
package com.dortavik.prime.tracking.vehicle.common.service;

import com.dortavik.prime.tracking.common.enums.vehicle.VehicleType;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.VehicleFillingSop;

import java.util.List;

public interface VehicleFillingSopService {

  List<VehicleFillingSop> findByVehicleTypeAndRouteIdAndIsActive(VehicleType vehicleType,
      Long routeId, Boolean isActive);

  List<VehicleFillingSop> findByIsActive(Boolean isActive);
}
